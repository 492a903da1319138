/*
 * Parses one trend-detail reply from its trend_detail object, copying type, trend_id, title,
 * update_time and content. The single img_path object becomes the only PicturePair in imgArray.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情
 * 
 */
public class TrendDetail {
    //公告类别 
    public int type;
	//动态ID
	public String id;
	//动态标题
	public String title;
	//方案图片链接
	public List<PicturePair> imgArray = new ArrayList<PicturePair>();
	//方案更新时间
	public String update_time;
	//方案内容
	public String content;
	
	public TrendDetail(Response res) throws JSONException, CXTXNetException {

		JSONObject jsonObj = new JSONObject(res.asString());
		JSONObject detailObj = jsonObj.getJSONObject("trend_detail");
		
		type = detailObj.getInt("type");
		id = detailObj.getString("trend_id");
		title = detailObj.getString("title");
		JSONObject picObj = detailObj.getJSONObject("img_path");
		// img_path is read as one object, not an array, so imgArray holds exactly one entry once
		// construction succeeds.
		imgArray.add(new PicturePair(picObj));
		update_time = detailObj.getString("update_time");
		content = detailObj.getString("content");
		
	}

}
