/*
 * Assembles a user profile from its parts. The reply constructor hands each nested object of
 * user_info to the matching part's constructor. The no-argument constructor creates every part
 * with that part's own no-argument constructor, so no field is left null.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 * 
 */
public class UserInfo {
    public BasicInfo basic_info;  //基本信息
    public AutoInfo auto_info;  //爱车信息 
    public WorkFamily workfamily;  
    public RealInfo real_info;  
    public LatestActivity latest_activity;  
    
	public UserInfo(Response res) throws JSONException, CXTXNetException{
		JSONObject obj = new JSONObject(res.asString());
		JSONObject userObject = obj.getJSONObject("user_info");
		basic_info = new BasicInfo(userObject.getJSONObject("basic_info"));
		auto_info = new AutoInfo(userObject.getJSONObject("auto_info"));
		workfamily = new WorkFamily(userObject.getJSONObject("work_family_info"));
		real_info = new RealInfo(userObject.getJSONObject("real_info"));
		// latest_activity is read from the top-level object, beside user_info rather than inside
		// it.
		latest_activity = new LatestActivity(obj.getJSONObject("latest_activity"));
	}
	
	public UserInfo(){
		basic_info = new BasicInfo();
		auto_info = new AutoInfo();
		workfamily = new WorkFamily();
		real_info = new RealInfo();
		latest_activity = new LatestActivity();
	}

}
