/*
 * Turns a server response into favorite entries. constructList parses the body, walks the
 * "favorites_array" array and builds one Favorite per element through the JSONObject constructor,
 * keeping the server's order.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorite {
	public int type;
	public String id;
	public String img;
	public String title;
	public String sub_title;
	
	/**
	 * Every key is required. A missing key, or a "type" that is not an integer, throws
	 * JSONException, and no object is built.
	 */
	public Favorite(JSONObject jObj) throws JSONException {
		type = jObj.getInt("type");
		id = jObj.getString("id");
		img = jObj.getString("img");
		title = jObj.getString("title");
		sub_title = jObj.getString("sub_title");
	}
	
	public static List<Favorite> constructList(Response res)
			throws JSONException, CXTXNetException {
		List<Favorite> list = new ArrayList<Favorite>();

		JSONObject jObj = new JSONObject(res.asString());
		JSONArray favoriteArray = jObj.getJSONArray("favorites_array");
		for (int i = 0; i < favoriteArray.length(); i++) {
			// The cast throws ClassCastException, not JSONException, if an element is not a JSON
			// object.
			JSONObject obj = (JSONObject) favoriteArray.get(i);
			list.add(new Favorite(obj));
		}

		return list;
	}
}
