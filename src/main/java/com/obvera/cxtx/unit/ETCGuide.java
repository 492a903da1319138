/*
 * Parses service guide entries from a response's "service_guide_array", one ETCGuide per element
 * in array order. Each entry carries an id, numeric type and sub type, a name, a URL and an update
 * time. Any missing key, or a type that is not numeric, throws JSONException.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ETC Service Guide
 */
public class ETCGuide {
    public String id;
    public int type;
    public int subType;
    public String name;
    public String url;
    public String update_time;

    public ETCGuide(JSONObject jsonObj) throws JSONException {
        this.id = jsonObj.getString("id");
        this.type = jsonObj.getInt("type");
        // The subType field is read from the "sub_type" key.
        this.subType = jsonObj.getInt("sub_type");
        this.name = jsonObj.getString("name");
        this.url = jsonObj.getString("url");
        this.update_time = jsonObj.getString("update_time");
    }

    public static List<ETCGuide> constructList(Response res)
            throws JSONException, CXTXNetException {
        List<ETCGuide> list = new ArrayList<ETCGuide>();
        JSONObject rootObj = new JSONObject(res.asString());
        JSONArray guideArray = rootObj.getJSONArray("service_guide_array");
        for (int i = 0; i < guideArray.length(); i++) {
            // Each element is cast to JSONObject, so an element that is not an object throws
            // ClassCastException.
            JSONObject obj = (JSONObject) guideArray.get(i);
            list.add(new ETCGuide(obj));
        }
        return list;
    }
}
