/*
 * Parses a shop-list reply into Shop summaries: structureList requires shop_array and builds one
 * Shop per element, in array order.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
	
	public String id;
	public String title;
	public String subtitle;
	public String image;

	/**
	 * The JSON keys map onto display-style fields: name becomes title, address becomes subtitle
	 * and home_img_path becomes image.
	 */
	public Shop(JSONObject jsonObj) throws JSONException {
		id = jsonObj.getString("id");
		title = jsonObj.getString("name");
		subtitle = jsonObj.getString("address");
		image = jsonObj.getString("home_img_path");
	}
	
	public static List<Shop> structureList(Response res) throws JSONException, CXTXNetException{
	    String str = res.asString();
		JSONObject jsonObj = new JSONObject(str);
		List<Shop> shopList = new ArrayList<Shop>();
		// A missing shop_array throws CXTXNetException; an empty array returns an empty list; a
		// non-object element fails the cast below.
		if(!jsonObj.has("shop_array"))throw new CXTXNetException("Unknown error!");
		JSONArray shopArray = jsonObj.getJSONArray("shop_array");
		for(int i = 0;i<shopArray.length();i++){
			JSONObject shopObj = (JSONObject) shopArray.get(i);
			shopList.add(new Shop(shopObj));
		}
		return shopList;
	}
}
