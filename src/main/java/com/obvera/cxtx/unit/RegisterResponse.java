/*
 * Parses a registration reply by reading the response body as JSON and copying the uid and mobile
 * strings from its nested register_response object; a missing object or key throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册响应
 * 
 */
public class RegisterResponse {
	
	public String uid;
	public String mobile;
	
	public RegisterResponse(Response res) 
			throws JSONException, CXTXNetException {
		
		String str = res.asString();
		JSONObject jsonObj = new JSONObject(str);
		JSONObject registerObj = jsonObj.getJSONObject("register_response");
	
		uid = registerObj.getString("uid");
		mobile = registerObj.getString("mobile");
	}

}
