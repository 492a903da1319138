package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads only order_id from "order_submit_response".
 */
public class OrderSubmitResponse {
	
	public String order_id;
	
	public OrderSubmitResponse(Response res) throws JSONException, CXTXNetException {
		JSONObject jObj = new JSONObject(res.asString());

		JSONObject userObject = jObj.getJSONObject("order_submit_response");
		order_id = userObject.getString("order_id");
	}
}
