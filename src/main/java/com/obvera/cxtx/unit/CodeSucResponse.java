/*
 * Reads the top-level "code" and "msg" of a response body into fields. A missing key, or a code
 * that is not numeric, throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeSucResponse {
    public int code;
    public String msg;

    public CodeSucResponse(Response res) throws JSONException, CXTXNetException {
        JSONObject rootObj = new JSONObject(res.asString());
        
        this.code = rootObj.getInt("code");
        this.msg = rootObj.getString("msg");
    }
}
