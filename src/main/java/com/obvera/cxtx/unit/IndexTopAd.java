/*
 * Reads the top banner ads. constructure parses the response body, reads the "top_ads_array" array
 * and builds one IndexTopAd per element, in order. Every element must carry type, dst_id, des and
 * img_path, with type as an integer, or JSONException is thrown and no list is returned.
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

public class IndexTopAd implements Serializable{
	
	public int type;
	public String dst_id;
	public String des;
	public String img_path;

	public IndexTopAd(JSONObject obj) throws JSONException {
		type = obj.getInt("type");
		dst_id = obj.getString("dst_id");
		des = obj.getString("des");
		img_path = obj.getString("img_path");
	}
	
	public static List<IndexTopAd> constructure(Response res) throws JSONException, CXTXNetException {
		List<IndexTopAd> list = new ArrayList<IndexTopAd>();
		
		JSONObject jObj = new JSONObject(res.asString());
		JSONArray adArray = jObj.getJSONArray("top_ads_array");
		for(int i = 0; i < adArray.length(); i++) {
			JSONObject obj = adArray.getJSONObject(i);
			list.add(new IndexTopAd(obj));
		}
		
		return list;
	}
}
