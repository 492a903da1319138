/*
 * Reads shop promotions. structureList checks the response, parses the body, reads
 * "promotion_array" and builds one Promotion per element, in order. The constructor stores the
 * "dst_id" value in shopId.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
	
	public String shopId;
	public String description;
	public String type;
	public String title;
	public String imgPath;
	
	public Promotion(JSONObject obj) throws JSONException {
		shopId = obj.getString("dst_id");
		description = obj.getString("description");
		type = obj.getString("type");
		title = obj.getString("title");
		imgPath = obj.getString("img_path");
	}
	
	public static List<Promotion> structureList(Response res) throws CXTXNetException, JSONException {
		List<Promotion> list = new ArrayList<Promotion>();

		// A null response and a body without the array both raise CXTXNetException. JSON syntax
		// errors in the body still surface as JSONException.
		if (res == null) {
			throw new CXTXNetException("Get promotion failed!");
		}

		JSONObject jsonObj = new JSONObject(res.asString());
		if (!jsonObj.has("promotion_array")) {
			throw new CXTXNetException("Unkown error!");
		}
		JSONArray prArray = jsonObj.getJSONArray("promotion_array");
		for (int i = 0; i < prArray.length(); i++) {
			JSONObject obj = prArray.getJSONObject(i);
			list.add(new Promotion(obj));
		}

		return list;
	}

}
