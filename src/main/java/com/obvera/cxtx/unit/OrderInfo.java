/*
 * Holds one order's summary taken from a JSON object. Every key must be present. status and count
 * must parse as integers and total_price as a double, otherwise JSONException is thrown.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable {

	private static final long serialVersionUID = 6398875944688480602L;

	public String order_id;
	public String alipay_order_id;
	public int status;
	public double total_price;
	public int count;
	public String redeem_code;

	public OrderInfo(JSONObject jsonObj) throws JSONException {
		order_id = jsonObj.getString("order_id");
		alipay_order_id = jsonObj.getString("alipay_order_id");
		status = jsonObj.getInt("status");
		total_price = jsonObj.getDouble("total_price");
		count = jsonObj.getInt("count");
		redeem_code = jsonObj.getString("redeem_code");
	}
}
