/*
 * Parses the mall floor guide: structureList requires mall_floor_array and builds one StoreGuide
 * per element, in array order, holding that element's floor number, title and sub_title.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导购页列表项
 * 
 */
public class StoreGuide implements Serializable{
	
	public StoreGuide(JSONObject obj) throws JSONException {
		floor = obj.getInt("floor");
		title = obj.getString("title");
		subTitle = obj.getString("sub_title");
	}
	//楼层数
	public int floor;
	//标题
	public String title;
	//副标题
	public String subTitle;
	

	
	public static List<StoreGuide> structureList(Response res) throws JSONException, CXTXNetException{
	    String str = res.asString();
		JSONObject jsonObj = new JSONObject(str);
		List<StoreGuide> guideList = new ArrayList<StoreGuide>();
		// A missing mall_floor_array throws CXTXNetException, while a floor that is neither an
		// integer nor an integer string makes getInt throw JSONException.
		if(!jsonObj.has("mall_floor_array"))throw new CXTXNetException("Unknown error!");
		JSONArray guideArray = jsonObj.getJSONArray("mall_floor_array");
		for(int i = 0;i<guideArray.length();i++){
			JSONObject guideObj = (JSONObject) guideArray.get(i);
			guideList.add(new StoreGuide(guideObj));
		}
		return guideList;
	}
}
