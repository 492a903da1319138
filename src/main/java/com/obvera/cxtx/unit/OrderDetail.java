/*
 * Splits one order response into three parts: the order info, the product details and the
 * timeline. Each part is parsed by its own class from a nested object. The product part is read
 * from the "production_info" key, and any missing part throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail {
	
	public OrderInfo order_info;
	public ProductInfo product_info;
	public TimelineInfo timeline_info;
	
	public OrderDetail(Response res) throws JSONException, CXTXNetException {
		JSONObject rootObj = new JSONObject(res.asString());

		order_info = new OrderInfo(rootObj.getJSONObject("order_info"));
		product_info = new ProductInfo(rootObj.getJSONObject("production_info"));
		timeline_info = new TimelineInfo(rootObj.getJSONObject("timeline"));

	}
}
