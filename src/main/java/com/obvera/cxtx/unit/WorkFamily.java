/*
 * Holds a user's work area and family annual income strings, read from JSON or left null by the
 * empty constructor that UserInfo's blank profile uses.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作家庭信息
 * 
 */
public class WorkFamily implements Serializable {
	public String work_area;    //工作所在地
	public String family_annual_income;  //家庭年收入
	
	public WorkFamily(JSONObject obj) throws JSONException{
       work_area = obj.getString("work_area");
       family_annual_income = obj.getString("family_annual_income");
	}
	public WorkFamily(){}
	
}
