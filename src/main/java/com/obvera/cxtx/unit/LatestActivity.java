/*
 * Holds one activity entry built from a JSON object, or left empty through the no-argument
 * constructor.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LatestActivity implements Serializable {
	
	public int type;
	public String id;
	public String title;
	public String img;
	
	public LatestActivity(JSONObject obj) throws JSONException {
		// An empty "type" leaves type at 0 instead of failing the integer parse, but the key
		// itself must still exist.
		String t = obj.getString("type");
		if(t != null && !t.equals("")) {
			type = obj.getInt("type");
		}
		id = obj.getString("id");
		title = obj.getString("title");
		img = obj.getString("img_path");
	}
	
	public LatestActivity() {
		
	}

}
