/*
 * Parses discount coupons from a response's "discount_array", one Discount per element in array
 * order. Unlike CouponItem, there is no has() check and discount_type is read with getInt
 * directly, so a missing array, a missing key or an empty numeric value throws JSONException.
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
 * the discount coupon
 */
public class Discount {
    public String id;
    public int type;
    public String description;
    public String valid_date;
    public String shop_name;
    public int valid_download;

    public Discount(JSONObject obj) throws JSONException {
        id = obj.getString("discount_id");
        // An empty "discount_type" string fails here, because getInt cannot convert it.
        type = obj.getInt("discount_type");
        description = obj.getString("description");
        valid_date = obj.getString("valid_date");
        shop_name = obj.getString("shop_name");
        // valid_download must also be numeric or convertible by getInt.
        valid_download = obj.getInt("valid_download");
    }

    public static List<Discount> constructList(Response res)
            throws JSONException, CXTXNetException {
        List<Discount> list = new ArrayList<Discount>();
        JSONObject rootObj = new JSONObject(res.asString());
        JSONArray disArray = rootObj.getJSONArray("discount_array");
        for (int i = 0; i < disArray.length(); i++) {
            JSONObject obj = disArray.getJSONObject(i);
            list.add(new Discount(obj));
        }
        return list;
    }
}
