/*
 * Reads the mall categories. constructList parses the body, reads "mall_class_array" and builds
 * one MallClassify per element, keeping the order. The type field is filled from the "indexId"
 * key, not from a "type" key.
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

public class MallClassify implements Serializable {
	
	public String type;
	public String title;
	public String subTile;
	public String imagPath;
	
	public MallClassify(JSONObject obj) throws JSONException {
		type = obj.getString("indexId");
		title = obj.getString("title");
		subTile = obj.getString("sub_title");
		imagPath = obj.getString("img_path");
	}

	public static List<MallClassify> constructList(Response res)
			throws JSONException, CXTXNetException {
		List<MallClassify> list = new ArrayList<MallClassify>();

		JSONObject jObj = new JSONObject(res.asString());
		JSONArray mallArray = jObj.getJSONArray("mall_class_array");
		for (int i = 0; i < mallArray.length(); i++) {
			// The cast throws ClassCastException if an element is not a JSON object.
			JSONObject obj = (JSONObject) mallArray.get(i);
			list.add(new MallClassify(obj));
		}

		return list;
	}
}
