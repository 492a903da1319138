/*
 * Parses a product's detail page from the "production_basic_info" object. It reads the scalar
 * fields, a list of sub classes built by ProductionSubClass and a list of image pairs built by
 * PicturePair. Both lists are created at declaration, so they are never null, and they stay empty
 * when the server's arrays are empty.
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

public class ProductionBasicInfo implements Serializable {

	private static final long serialVersionUID = 6278763236689979789L;

	public String id;
	public String name;
	public String logo_path;
	public List<ProductionSubClass> subClassArray = new ArrayList<ProductionSubClass>();
	public String description;
	public int favorite;
	public String shop_id;
	public String shop_name;
	public String shop_tel;
	public List<PicturePair> imgArray = new ArrayList<PicturePair>();

	public ProductionBasicInfo(Response res) throws JSONException,
			CXTXNetException {
		// Keys are read in order, and the first missing key or bad value throws JSONException, so
		// no partly filled instance reaches the caller.
		JSONObject jObj = new JSONObject(res.asString());

		JSONObject basicObj = jObj.getJSONObject("production_basic_info");
		id = basicObj.getString("id");
		name = basicObj.getString("name");

		JSONArray subArray = basicObj.getJSONArray("sub_class");
		for (int i = 0; i < subArray.length(); i++) {
			// Sub classes are appended in the server's order.
			subClassArray
					.add(new ProductionSubClass(subArray.getJSONObject(i)));
		}

		logo_path = basicObj.getString("logo_path");

		JSONArray picArray = basicObj.getJSONArray("img_array");
		for (int i = 0; i < picArray.length(); i++) {
			JSONObject obj = picArray.getJSONObject(i);
			imgArray.add(new PicturePair(obj));
		}

		description = basicObj.getString("description");

		// The value must be an integer. Unlike ProductionSubClass, there is no fallback here for
		// an empty string.
		favorite = basicObj.getInt("favorite");

		shop_id = basicObj.getString("shop_id");
		shop_name = basicObj.getString("shop_name");
		shop_tel = basicObj.getString("shop_tel");
	}
}
