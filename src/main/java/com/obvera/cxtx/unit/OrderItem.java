/*
 * Reads the entries of the order list. structureList parses the body, checks for "order_array" and
 * builds one OrderItem per element with the constructor. Unlike OrderInfo, this class keeps
 * total_price as text, and it takes the image from "product_img_path".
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

public class OrderItem implements Serializable {

	private static final long serialVersionUID = 6398875944688480602L;

	public String order_id;
	public int status;
	public String product_id;
	public String product_name;
	public String sub_class_name;
	public String total_price;
	public int count;
	public String img;

	public OrderItem(JSONObject jsonObj) throws JSONException {
		order_id = jsonObj.getString("order_id");
		// status and count must parse as integers, or JSONException ends the whole list.
		status = jsonObj.getInt("status");
		product_id = jsonObj.getString("product_id");
		product_name = jsonObj.getString("product_name");
		sub_class_name = jsonObj.getString("sub_class_name");
		total_price = jsonObj.getString("total_price");
		count = jsonObj.getInt("count");
		img = jsonObj.getString("product_img_path");
	}

	public static List<OrderItem> structureList(Response res)
			throws JSONException, CXTXNetException {
		
		JSONObject jsonObj = new JSONObject(res.asString());
		List<OrderItem> orderList = new ArrayList<OrderItem>();
		// A body without the array is reported as CXTXNetException, so callers see a network-style
		// error rather than a JSON one. An empty array still yields an empty list.
		if (!jsonObj.has("order_array")) {
			throw new CXTXNetException("Unknown error!");
		}

		JSONArray orderArray = jsonObj.getJSONArray("order_array");
		for (int i = 0; i < orderArray.length(); i++) {
			// The cast throws ClassCastException for an element that is not a JSON object.
			JSONObject orderObj = (JSONObject) orderArray.get(i);
			orderList.add(new OrderItem(orderObj));
		}

		return orderList;
	}
}
