/*
 * Reads a success reply by opening its succeed_response object and copying the numeric code and
 * the msg text into code and message.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成功响应
 * 
 */
public class SucceedResponse {
	public int code;
	public String message;
	
	public SucceedResponse(Response res) throws JSONException, CXTXNetException{
    	String str = res.asString(); 
        JSONObject jsonObj = new JSONObject(str);
        JSONObject successObj = jsonObj.getJSONObject("succeed_response");
        code = successObj.getInt("code");
        // The JSON key is msg while the field is message; any missing key throws JSONException.
        message = successObj.getString("msg");
	}

}
