/*
 * Holds one variant of a product, read from a JSON object. Optional integer fields may arrive as
 * empty strings, and then they keep their defaults.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductionSubClass implements Serializable {
	private static final long serialVersionUID = -8034113095461386739L;

	public int type_index;
	public String type_name;
	public double price;
	public int buy_online = 1;
	public int sales;
	public int reserve;

	public ProductionSubClass(JSONObject obj) throws JSONException {
		type_index = obj.getInt("type_index");
		type_name = obj.getString("type_name");
		price = obj.getDouble("price");
		// "buy_online":"" keeps the default of 1, while "buy_online":0 sets 0. sales and reserve
		// below fall back to 0 in the same way.
		if (!obj.getString("buy_online").equals("")) {
			buy_online = obj.getInt("buy_online");
		}
		if(!obj.getString("sales").equals("")) {
			sales = obj.getInt("sales");
		}
		if(!obj.getString("reserve").equals("")) {
			reserve = obj.getInt("reserve");
		}
	}
}
