/*
 * Reads the product list. constructureList parses the body, reads "production_array" and builds
 * one Production per element, in order. Each entry takes its image path from the "logo_path" key,
 * and lowest_price must parse as a double or JSONException ends the whole list.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Production {

	public String id;
	public String name;
	public double lowest_price;
	public String img_path;

	public Production(JSONObject jsonObj) throws JSONException {
		id = jsonObj.getString("id");
		name = jsonObj.getString("name");
		lowest_price = jsonObj.getDouble("lowest_price");
		img_path = jsonObj.getString("logo_path");
	}
	
	public static List<Production> constructureList(Response res) throws JSONException, CXTXNetException {
		List<Production> list = new ArrayList<Production>();

		JSONObject jObj = new JSONObject(res.asString());
		JSONArray productArray = jObj.getJSONArray("production_array");
		for (int i = 0; i < productArray.length(); i++) {
			// getJSONObject throws JSONException for an element that is not a JSON object.
			JSONObject obj = productArray.getJSONObject(i);
			list.add(new Production(obj));
		}

		return list;
	}
}
