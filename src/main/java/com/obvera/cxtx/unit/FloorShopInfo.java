/*
 * Parses the shop list in a response body. constructList reads the "shopList" array and maps each
 * element through the constructor, which copies the shop, area and position fields. Numeric fields
 * that arrive as an empty string are left at 0.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorShopInfo {

	public String shopId;
	public String shopName;
	public String shopTel;
	public int floor;
	public String areaId;
	public String areaName;
	public double locationX;
	public double locationY;
	public String qrCode;

	public FloorShopInfo(JSONObject json) throws JSONException {

		 shopId = json.getString("shopId");
		 shopName = json.getString("shopName");
		 shopTel = json.getString("shopTel");
		 // The key must exist, or getString throws, but an empty value is skipped so floor stays 0
		 // instead of failing in getInt. For example, "floor":"" gives 0 and "floor":"3" gives 3.
		 if(!json.getString("floor").equals("")){
			 floor = json.getInt("floor");
		 }
		 areaId = json.getString("areaId");
		 areaName = json.getString("areaName");
		 // The same rule holds for both coordinates: an empty value leaves 0.0.
		 if(!json.getString("locationX").equals("")){
			 locationX = json.getDouble("locationX");
		 }
		 if(!json.getString("locationY").equals("")){
			 locationY = json.getDouble("locationY");
		 }
		 qrCode = json.getString("qrCode");

	}
	
	public static List<FloorShopInfo> constructList(Response res) throws JSONException, CXTXNetException {
		List<FloorShopInfo> retList = new ArrayList<FloorShopInfo>();
		
		JSONObject jObj = new JSONObject(res.asString());
		JSONArray shopArray = jObj.getJSONArray("shopList");
		// Entries follow the array's order, and an empty array yields an empty list.
		for(int i = 0; i < shopArray.length(); i++) {
			JSONObject obj = shopArray.getJSONObject(i);
			retList.add(new FloorShopInfo(obj));
		}
		
		return retList;
	}

}
