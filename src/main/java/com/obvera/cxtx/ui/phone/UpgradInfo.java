/*
 * Parses an upgrade check response body as a JSON object into four public fields. A missing key or
 * a wrong type throws JSONException from the constructor, so no half-filled object is returned.
 */
package com.obvera.cxtx.ui.phone;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradInfo {
    public int type;

    public double version;

    public String releaseLog;

    public String url;

    public UpgradInfo(Response res) throws JSONException, CXTXNetException {
        JSONObject jsonObj = new JSONObject(res.asString());
        this.type = jsonObj.getInt("type");
        this.version = jsonObj.getDouble("version");
        this.releaseLog = jsonObj.getString("release_log");
        this.url = jsonObj.getString("url");
    }
}
