/*
 * Holds identity details taken from a JSON object, or left empty through the no-argument
 * constructor. nationlity_name is read from "nationality_name".
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RealInfo implements Serializable{

	public String name;
	public String nationality;
	public String nationlity_name;
	public int id_type;
	public String id_number;
	public String address;
	
	public RealInfo(JSONObject obj) throws JSONException {
		name = obj.getString("name");
		nationality = obj.getString("nationality");
		nationlity_name = obj.getString("nationality_name");
		// An empty id_type leaves the field at 0 instead of failing getInt, but the key must still
		// be present.
		String t = obj.getString("id_type");
		if(t != null && !t.equals("")) {
			id_type = obj.getInt("id_type");
		}
		id_number = obj.getString("id_number");
		address = obj.getString("address");
	}
	
	public RealInfo() {
		
	}
}
