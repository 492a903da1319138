/*
 * Reads a shop's position from the "locationShop" object of a response body. Unlike FloorShopInfo,
 * it keeps the coordinates as raw strings and parses only floor to a number.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationShop {
	
	public int floor;
	public String areaId;
	public String areaName;
	public String locationX;
	public String locationY;
	public String qrCoder;
	
	public LocationShop(Response res) throws JSONException, CXTXNetException {
		JSONObject jObj = new JSONObject(res.asString());
		JSONObject locationObj = jObj.getJSONObject("locationShop");
		if(locationObj != null) {
			// An empty floor value leaves floor at 0. The other keys, including "qrCoder", must
			// all be present or getString throws.
			if(!locationObj.getString("floor").equals("")){
				floor = locationObj.getInt("floor");
			}
			areaId = locationObj.getString("areaId");
			areaName = locationObj.getString("areaName");
			locationX = locationObj.getString("locationX");
			locationY = locationObj.getString("locationY");
			qrCoder = locationObj.getString("qrCoder");
		}
	}
}
