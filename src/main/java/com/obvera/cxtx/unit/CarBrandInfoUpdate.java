/*
 * Reads an update notice from the top-level "version", "type" and "url" keys of a response body;
 * any missing key throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CarBrandInfoUpdate {
    public double version;
    public int type;
    public String url;

    public CarBrandInfoUpdate(Response res) throws JSONException,
            CXTXNetException {
        JSONObject rootObj = new JSONObject(res.asString());

        this.version = rootObj.getDouble("version");
        this.type = rootObj.getInt("type");
        this.url = rootObj.getString("url");
    }
}
