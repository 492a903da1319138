/*
 * Extracts the order id returned after an order is submitted, from the "order_submit_response"
 * object of the body. A missing object or id throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitResponse {
	
	public String order_id;
	
	public OrderSubmitResponse(Response res) throws JSONException, CXTXNetException {
		JSONObject jObj = new JSONObject(res.asString());

		JSONObject submitObj = jObj.getJSONObject("order_submit_response");
		order_id = submitObj.getString("order_id");
	}
}
