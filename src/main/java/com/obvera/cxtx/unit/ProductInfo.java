/*
 * Holds the product part of an order detail. The keys differ from the field names: id comes from
 * "product_id", name from "product_name", sub_type from "sub_class_name" and img from
 * "product_img_path". price must parse as a double.
 */
package com.obvera.cxtx.unit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
	
	public String id;
	public String name;
	public String sub_type;
	public double price;
	public String shop_id;
	public String shop_name;
	public String img;
	
	public ProductInfo(JSONObject jsonObj) throws JSONException {
		id = jsonObj.getString("product_id");
		name = jsonObj.getString("product_name");
		sub_type = jsonObj.getString("sub_class_name");
		price = jsonObj.getDouble("price");
		shop_id = jsonObj.getString("shop_id");
		shop_name = jsonObj.getString("shop_name");
		img = jsonObj.getString("product_img_path");
	}

}
