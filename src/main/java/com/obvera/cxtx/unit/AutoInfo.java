/*
 * Holds one vehicle's details, read from a JSON object whose keys match the field names. Every key
 * must be present or the constructor throws JSONException. The no-argument constructor leaves the
 * fields unset for callers to fill.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息
 */
public class AutoInfo implements Serializable {
    /**
     * 车辆牌照号
     */
    public String lp_number;

    /**
     * 车辆软件类别代码
     */
    public String brand_code;

    /**
     * 车辆品牌名称
     */
    public String brand_name;

    /**
     * 车辆型号
     */
    public String type_name;

    /**
     * 排气量（0.5L、1.8T等）
     */
    public String cc;

    /**
     * 变速箱（为空时默认为1）
     */
    public int transmission;

    /**
     * 上牌日期
     */
    public String switch_time;

    /**
     * 车辆颜色
     */
    public String color;

    public AutoInfo(JSONObject obj) throws JSONException {
        lp_number = obj.getString("lp_number");
        brand_code = obj.getString("brand_code");
        brand_name = obj.getString("brand_name");
        type_name = obj.getString("type_name");
        cc = obj.getString("cc");
        // transmission is read first as a string so that an empty value can default to 1. For
        // example, "" gives 1 and "2" gives 2 through getInt, which accepts numeric strings.
        String trans = obj.getString("transmission");
        if (trans == null || trans.equals("")) {
            transmission = 1;
        } else {
            transmission = obj.getInt("transmission");
        }
        switch_time = obj.getString("switch_time");
        color = obj.getString("color");
    }

    public AutoInfo() {

    }
}
