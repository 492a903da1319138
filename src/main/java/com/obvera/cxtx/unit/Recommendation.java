/*
 * Reads the home screen recommendations. constructureList parses the body, reads
 * "recommendation_array" and builds one Recommendation per element, in order. All five fields are
 * required strings, so a missing key in any element throws JSONException and discards the whole
 * list.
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

public class Recommendation implements Serializable {

	public String type;
	public String dst_id;
	public String des_title;
	public String des_detail;
	public String img_path;

	public Recommendation(JSONObject jsonObj) throws JSONException {
		type = jsonObj.getString("type");
		dst_id = jsonObj.getString("dst_id");
		des_title = jsonObj.getString("des_title");
		des_detail = jsonObj.getString("des_detail");
		img_path = jsonObj.getString("img_path");
	}

	public static List<Recommendation> constructureList(Response res)
			throws JSONException, CXTXNetException {
		List<Recommendation> list = new ArrayList<Recommendation>();

		JSONObject jObj = new JSONObject(res.asString());
		// IndexData passes the same Response here as it does to IndexTopAd, so this key must sit
		// beside "top_ads_array" in one body.
		JSONArray rArray = jObj.getJSONArray("recommendation_array");
		for (int i = 0; i < rArray.length(); i++) {
			JSONObject obj = rArray.getJSONObject(i);
			list.add(new Recommendation(obj));
		}

		return list;

	}
}
