/*
 * Builds the trend list from a reply. structureTrendslList rejects a null response and turns any
 * error_response into CXTXNetException. It then requires trends_array and wraps each element as a
 * Trends item carrying type, trend_id, title and img_path.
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

/**
 * 动态列表项
 * 
 */
public class Trends implements Serializable {
    //类别 
    public int type;
    //动态ID
	public String id;
	//标题
	public String title;
	//图片链接 
	public String img;
	
	public Trends(JSONObject obj) throws JSONException {
		type =obj.getInt("type");
		id  =obj.getString("trend_id");
		title = obj.getString("title");
		img = obj.getString("img_path");
	}
	
	
	public static List<Trends> structureTrendslList(Response res)throws CXTXNetException, JSONException{
		if(res == null){
			throw new CXTXNetException("Request failed!" );
		}
		List<Trends> trendsList = new ArrayList<Trends>();
		
		JSONObject  json = new JSONObject(res.asString());
		// Any error_response ends the call with an exception: with code 3 the server's msg is
		// thrown, while code 0 gives Unknown error!.
		if(json.has("error_response")){
			JSONObject errObj = json.getJSONObject("error_response");
			int code = errObj.getInt("code");
			String msg = errObj.getString("msg");
			
			if(code != 0){
				throw new CXTXNetException(msg );
			}
			
			throw new CXTXNetException("Unknown error!" );
		}
		// This check runs after the error branch, so a reply carrying both keys still fails; an
		// empty trends_array yields an empty list.
		if(!json.has("trends_array"))throw new CXTXNetException("Unknown error!" );
		JSONArray trendsArray = json.getJSONArray("trends_array");
		
		for(int i = 0; i<trendsArray.length(); i++){
			JSONObject itemObj = trendsArray.getJSONObject(i);
			trendsList.add(new Trends(itemObj));
		}
		return trendsList;
	}
}
