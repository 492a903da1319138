/*
 * Builds one shop's detail record from a reply. After a null check, the constructor opens the
 * shop_basic_info object and copies its text fields. It then adds each img_array element to
 * imgArray as a PicturePair and reads the description and the favorite flag.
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
 * 商家基本信息类
 * 
 */
public class ShopBasicInfo {
	//商家id
	public String id;
	//商家名称 
	public String name;
	//营业时间
    public String operation;
	//商家地址 
	public String address;
	//商家联系方式 
	public String tel;
	//商家LOGO 
	public String logo;
	//商家图片
	public List<PicturePair> imgArray = new ArrayList<PicturePair>();
	//商家简介
	public String description;
	//纬度
    public double gps_lat;
    //经度
	public double gps_lon;
	//是否已经收藏
    public int favorite;
	
	
	public ShopBasicInfo(Response res) throws CXTXNetException, JSONException {

		// A null response becomes CXTXNetException before asString is ever called.
		if(res == null){
			 throw new CXTXNetException("Download Shop basic info failed!" );
		}
		
		JSONObject jsonObj = new JSONObject(res.asString());
		// A body without shop_basic_info throws CXTXNetException, whereas a missing field inside
		// that object throws JSONException.
		if(!jsonObj.has("shop_basic_info"))throw new CXTXNetException("Unkown error!" );
		JSONObject basicObj = jsonObj.getJSONObject("shop_basic_info");
	    id = basicObj.getString("id");
	    name = basicObj.getString("name");
	    operation = basicObj.getString("operation");
	    address = basicObj.getString("address");
	    tel = basicObj.getString("tel");
	    logo = basicObj.getString("logo_path");

		// imgArray starts empty when the object is created, so it ends up holding exactly the
		// img_array elements, in order.
		JSONArray picArray = basicObj.getJSONArray("img_array");
		
	    for(int i = 0;i< picArray.length();i++){
	        JSONObject obj = picArray.getJSONObject(i);
	        imgArray.add(new PicturePair(obj));
	    }
	    
	    description = basicObj.getString("description");
	    // getInt accepts a number or a numeric string; any other value throws JSONException.
	    favorite = basicObj.getInt("favorite");
	
	}

}
