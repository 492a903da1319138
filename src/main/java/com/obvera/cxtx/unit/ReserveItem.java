/*
 * Turns a reservation-list reply into ReserveItem objects. structureList parses the body and
 * requires an appointment_array. It then builds one item per array element through the JSONObject
 * constructor, keeping array order, and each item copies the type, status and shop fields of its
 * element.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已预定列表项
 * 
 */
public class ReserveItem {	
	//预购类型
    public int  type;  //0、当面购买；1、在线下单
    public String  type_name;
	//预购状态
    public int status; //0、未处理；1、已通过；2、未通过
    //商家信息
    public String  shop_id;
    public String  shop_name;
    public String  tel;
	public ReserveItem(JSONObject jsonObj) throws JSONException {
		type = jsonObj.getInt("type");
		type_name = jsonObj.getString("type_name");
		status = jsonObj.getInt("status");
		shop_id = jsonObj.getString("shop_id");
		shop_name = jsonObj.getString("shop_name");
		tel = jsonObj.getString("tel");
	}
	
	public static List<ReserveItem> structureList(Response res) throws JSONException, CXTXNetException{
	    String str = res.asString();
		JSONObject jsonObj = new JSONObject(str);
		List< ReserveItem> reserveList = new ArrayList<ReserveItem>();
		// A body without appointment_array throws CXTXNetException instead of returning an empty
		// list, while an empty array does yield an empty list.
		if(!jsonObj.has("appointment_array"))throw new CXTXNetException("Unknown error!");
		JSONArray reserveArray = jsonObj.getJSONArray("appointment_array");
		for(int i = 0;i<reserveArray.length();i++){
			// The cast assumes every element is a JSON object; any other element type throws
			// ClassCastException.
			JSONObject reserveObj = (JSONObject) reserveArray.get(i);
			reserveList.add(new ReserveItem(reserveObj));
		}
		return reserveList;
	}
}
