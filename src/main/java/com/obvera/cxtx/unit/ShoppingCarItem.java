/*
 * Represents one shopping-cart product and builds the cart list from a reply. structureList
 * requires production_array and turns each element into an item through the JSONObject
 * constructor. The no-argument constructor leaves every field at its default, for code that fills
 * the item by hand.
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
 * 购物车列表项
 * 
 */
public class  ShoppingCarItem implements Serializable{
	
	/**
	 * A fixed serialVersionUID keeps the value from being computed from the class's shape.
	 */
	private static final long serialVersionUID = 6398875944688486789L;


public ShoppingCarItem(JSONObject jsonObj)throws JSONException {
        
        id = jsonObj.getString("id");
        name = jsonObj.getString("name");
        sub_type_index = jsonObj.getString("sub_type_index");
        sub_type_name = jsonObj.getString("sub_type_name");
        price = jsonObj.getDouble("price");
        buy_online = jsonObj.getInt("buy_online");
		// sales is read only when its text form is non-empty, so an empty string leaves sales at 0
		// instead of making getInt fail; a value such as 15 is read as 15.
		if(!jsonObj.getString("sales").equals(""))
			sales = jsonObj.getInt("sales");
        reserve = jsonObj.getInt("reserve");
        number = jsonObj.getInt("number");
        total_price = jsonObj.getDouble("total_price");
        img = jsonObj.getString("img");
        shop_id = jsonObj.getString("shop_id");
        shop_name = jsonObj.getString("shop_name");
	}
	/**
	 * All fields keep their defaults: strings are null and numbers are zero.
	 */
	public ShoppingCarItem(){
		
	}


	//产品id
    public String id;
	//产品名称
    public String name;
	//子类别序列号
    public String sub_type_index;
	//子类别名称
    public String sub_type_name;
	//产品价格
    public double price;
	//是否预览在线购买商品
    public int buy_online;
	//已售数量
    public int sales;
	//是否可以预定
    public int reserve;
	//购买数量
    public int number;
	//积分
    public double total_price;
    //图片
    public String img;
    //经销商ID
    public String shop_id;
    //经销商名称
    public String shop_name;
    //商品描述
    public String description;
    
	public static List<ShoppingCarItem> structureList(Response res) throws JSONException, CXTXNetException{
	    String str = res.asString();
		JSONObject jsonObj = new JSONObject(str);
		List<ShoppingCarItem> itemList = new ArrayList<ShoppingCarItem>();
		// A missing production_array throws CXTXNetException; each element is cast to JSONObject,
		// so a non-object element throws ClassCastException.
		if(!jsonObj.has("production_array"))throw new CXTXNetException("Unknown error!");
		JSONArray itemArray = jsonObj.getJSONArray("production_array");
		for(int i = 0;i<itemArray.length();i++){
			JSONObject itemObj = (JSONObject) itemArray.get(i);
			itemList.add(new ShoppingCarItem(itemObj));
		}
		return itemList;
	}
    
   
}
