/*
 * Combines a shop's basic info and its promotions, both parsed from the same response. Because
 * Promotion.structureList throws when "promotion_array" is absent, that key is required here.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickShopInfo {
	
	public ShopBasicInfo basicInfo; 
	public List<Promotion> promotionArray;
	
	public QuickShopInfo(Response res) throws JSONException, CXTXNetException {
		new JSONObject(res.asString());
		
		basicInfo = new ShopBasicInfo(res);
		promotionArray = Promotion.structureList(res);
	}

}
