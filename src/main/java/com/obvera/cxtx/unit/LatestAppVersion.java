/*
 * Reads the "latest_app" object of a response body into type, version, release_log and url. A
 * missing object or key throws JSONException, and version is parsed as a double.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LatestAppVersion implements Serializable{
	
	public int type;
	public double version;
	public String release_log;
	public String url;
	
	public LatestAppVersion(Response res) throws JSONException, CXTXNetException {
		JSONObject jObj = new JSONObject(res.asString());
		JSONObject obj = jObj.getJSONObject("latest_app");
		type = obj.getInt("type");
		version = obj.getDouble("version");
		release_log = obj.getString("release_log");
		url = obj.getString("url");
	}
}
