/*
 * Holds one coupon as listed by the server and builds lists of them. structureList requires a
 * "discount_array" key, throws CXTXNetException("Unknown error!") without it, and builds one
 * CouponItem per element in array order.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponItem {
    public String discount_id;
    public String typeIdex;
    public int discount_type;
    public String description;
    public String valid_date;
    public String shop_id;
    public String shop_name;

    public CouponItem(JSONObject jsonObj) throws JSONException {
        this.discount_id = jsonObj.getString("discount_id");
        // typeIdex is read from the "discount_id_index" key.
        this.typeIdex = jsonObj.getString("discount_id_index");
        // discount_type is read as a string first. An empty value leaves it at 0, and anything
        // else goes through getInt, so "3" gives 3.
        String type = jsonObj.getString("discount_type");
        if (!type.equals("")) {
            this.discount_type = jsonObj.getInt("discount_type");
        }
        this.description = jsonObj.getString("description");
        this.valid_date = jsonObj.getString("valid_date");
        this.shop_id = jsonObj.getString("shop_id");
        this.shop_name = jsonObj.getString("shop_name");
    }

    public static List<CouponItem> structureList(Response res)
            throws JSONException, CXTXNetException {
        JSONObject jsonObj = new JSONObject(res.asString());
        List<CouponItem> couponList = new ArrayList<CouponItem>();
        JSONArray couponArray;

        if (jsonObj.has("discount_array")) {
            couponArray = jsonObj.getJSONArray("discount_array");
        } else {
            throw new CXTXNetException("Unknown error!");
        }

        for (int i = 0; i < couponArray.length(); i++) {
            // Each element is cast to JSONObject, so an element that is not an object throws
            // ClassCastException.
            JSONObject couponObj = (JSONObject) couponArray.get(i);
            couponList.add(new CouponItem(couponObj));
        }
        return couponList;
    }
}
