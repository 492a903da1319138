/*
 * Builds the list of broadcast notices from a reply body: constructList reads broadcast_array and
 * wraps each element as a ServerNotice holding its sub_type number and content text, in array
 * order.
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
 * 服务器广播类
 * 
 */
public class ServerNotice implements Serializable {
	//子类别 
	public int subType;
	//广播内容 
	public String content;
	
	public ServerNotice(JSONObject jsonObj) throws JSONException {
		subType = jsonObj.getInt("sub_type");
		content = jsonObj.getString("content");
	}

	public static List<ServerNotice> constructList(Response res) throws JSONException, CXTXNetException{
	    List<ServerNotice> list = new ArrayList<ServerNotice>();
		JSONObject jsonObj = new JSONObject(res.asString());
		// No has() check is made here, so a missing broadcast_array surfaces as JSONException from
		// getJSONArray, not as CXTXNetException.
		JSONArray bcArray = jsonObj.getJSONArray("broadcast_array");
	
		for(int i = 0;i<bcArray.length();i++){
			JSONObject obj = bcArray.getJSONObject(i);
			list.add(new ServerNotice(obj));
		}
		return list;
	}
}
