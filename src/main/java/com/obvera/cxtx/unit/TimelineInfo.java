/*
 * Copies an order's four timestamp strings out of one JSON object, unchanged and without parsing
 * them as dates.
 */
package com.obvera.cxtx.unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间线明细类
 * 
 */
public class TimelineInfo {
	public String submit_time;    //创建时间
	public String pay_time;    //付款时间
	public String finished_time;    //完成时间 
	public String cancel_time;  //取消时间 
	
	
	public TimelineInfo(JSONObject obj) throws JSONException{
	
        // The key read here is creat_time, and its value is stored in submit_time.
        submit_time = obj.getString("creat_time");
        pay_time = obj.getString("pay_time");
        finished_time = obj.getString("finished_time");
        cancel_time = obj.getString("cancel_time");
	}
	
}
