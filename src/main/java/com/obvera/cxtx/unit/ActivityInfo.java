/*
 * Holds an activity summary and builds lists of them from a server response. structureList parses
 * the body, requires an "activities_array" key and maps each element through the JSONObject
 * constructor in array order. The no-argument constructor leaves all fields at their defaults.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo implements Serializable {
    public int type;
    public String id;
    public String title;
    public String img;
    
    public ActivityInfo() {
        
    }
    
    public ActivityInfo(JSONObject obj) throws JSONException {
        type = obj.getInt("type");
        id = obj.getString("id");
        title = obj.getString("title");
        // img keeps the "img_path" value as a plain string.
        img = obj.getString("img_path");
    }
    
    public static List<ActivityInfo> structureList(Response res) throws JSONException, CXTXNetException {
        JSONObject jsonObj = new JSONObject(res.asString());
        List<ActivityInfo> activityList = new ArrayList<ActivityInfo>();
        JSONArray activityArray;
        
        // A missing array key becomes a CXTXNetException with "Unknown error!" instead of a
        // JSONException. An empty array gives an empty list.
        if (jsonObj.has("activities_array")) {
            activityArray = jsonObj.getJSONArray("activities_array");
        } else {
            throw new CXTXNetException("Unknown error!");
        }
        
        for (int i = 0; i < activityArray.length(); i++) {
            // Each element is cast to JSONObject, so an element that is not an object throws
            // ClassCastException.
            JSONObject activityObj = (JSONObject) activityArray.get(i);
            activityList.add(new ActivityInfo(activityObj));
        }
        return activityList;
    }
}
