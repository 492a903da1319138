/*
 * Parses appointment service types, each a numeric type and a display name, from a response whose
 * "appointment_type_array" holds one object per type. The list keeps the server's order, and a
 * missing key anywhere throws JSONException.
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
 * Car Service type.
 */
public class AppointmentType {
    public int type;
    public String name;

    public AppointmentType(JSONObject jsonObj) throws JSONException {
        type = jsonObj.getInt("type");
        name = jsonObj.getString("name");
    }

    public static List<AppointmentType> consturctList(Response res) throws JSONException, CXTXNetException {
        List<AppointmentType> list = new ArrayList<AppointmentType>();
        JSONObject rootObj = new JSONObject(res.asString());
        // No has() check is made here, unlike ActivityInfo.structureList, so a missing array
        // surfaces as JSONException.
        JSONArray appArray = rootObj.getJSONArray("appointment_type_array");
        for (int i = 0; i < appArray.length(); i++) {
            JSONObject obj = appArray.getJSONObject(i);
            list.add(new AppointmentType(obj));
        }
        return list;
    }
}
