/*
 * Parses one activity's detail from a server response. The body must be a JSON object whose
 * "activity_detail" object carries every key read here; a missing key makes the constructor throw
 * JSONException. The picture field is built by PicturePair from the nested "img_path" object.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetail {
    public int type;
    public String id;
    public String title;
    public PicturePair pp;
    public String date;
    public String content;
    
    public ActivityDetail(Response res) throws JSONException, CXTXNetException {
        JSONObject rootObj = new JSONObject(res.asString());
        
        JSONObject detailObj = rootObj.getJSONObject("activity_detail");
        type = detailObj.getInt("type");
        id = detailObj.getString("id");
        title = detailObj.getString("title");
        pp = new PicturePair(detailObj.getJSONObject("img_path"));
        // The date field is read from the "time" key.
        date = detailObj.getString("time");
        content = detailObj.getString("content");
    }
}
