/*
 * Parses the latest boot image description from a response's "latest_img" object: target screen
 * width and height, a numeric version and the image path. A missing key throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BootLogoInfo {
    public int screen_width;
    public int screen_height;
    public Double version;
    public String img_path;
    
    public BootLogoInfo() {
        
    }
    
    public BootLogoInfo(Response res) throws JSONException, CXTXNetException {
        JSONObject rootObj = new JSONObject(res.asString());
        
        JSONObject imgObj = rootObj.getJSONObject("latest_img");
        screen_width = imgObj.getInt("screen_width");
        screen_height = imgObj.getInt("screen_height");
        // getDouble returns a primitive, which is autoboxed into the Double field.
        version = imgObj.getDouble("version");
        img_path = imgObj.getString("img_path");
    }
}
