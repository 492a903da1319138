/*
 * Holds the mall-map store list in one shared instance and refills it from the bundled store_map
 * XML resource. parse walks the pull-parser events: each dict element starts a new Store, a key
 * element records the current key, and the following string element supplies the value copied into
 * the matching Store field. Closing a dict appends that Store to the list returned by getList. The
 * list therefore stays empty until parse has been called with a Context.
 */
package com.obvera.cxtx.unit;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.obvera.cxtx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 购物中心地图中的商家信息类
 * 
 */
public class ShopInMap {
	
	/**
	 * Created when the class loads, so every getInstance call returns this same object and the
	 * same list.
	 */
	private static ShopInMap self = new ShopInMap();
	
    public List<Store> mMapStoreList;
    
    private ShopInMap(){
    	mMapStoreList = new ArrayList<Store>();
    }
    
    public static ShopInMap getInstance(){
    	return self;
    }
    /**
     * Returns the live list, not a copy, so a later parse clears and refills what callers already
     * hold.
     */
    public List<Store> getList(){
    	return mMapStoreList;
    }
    
    /**
     * Reads the shared list afresh on each call.
     * Parse errors are only printed, leaving whatever stores were added before the failure.
     */
    public void parse(Context context){
		// Clearing first keeps repeated calls from adding every store a second time.
		mMapStoreList.clear();
		try {
			XmlResourceParser xrp = context.getResources().getXml(R.xml.store_map);
			int eventCode = XmlResourceParser.START_DOCUMENT;
			String key = null, keyValue = null;
			Store storeObject = null;
			// The current event is read here and next is called only at the bottom; nextText
			// leaves the parser on the element's END_TAG, which that bottom next then steps past.
			while((eventCode = xrp.getEventType())!= XmlResourceParser.END_DOCUMENT){
				switch(eventCode){
				case XmlResourceParser.START_DOCUMENT:
					break;
				case XmlResourceParser.START_TAG:
					if("dict".equals(xrp.getName())){
						storeObject = new Store();
					}else if("key".equals(xrp.getName())){
						key = xrp.nextText();
					}else if("string".equals(xrp.getName())){
						keyValue = xrp.nextText();
						
						// 读到value时，把这组key/value写入当前商家
						if(key != null 
								&& !"".equals(key) 
								&& storeObject != null 
								&& keyValue != null 
								&& !"".equals(keyValue) 
								&& !keyValue.equals("null")){
							
							// Empty values and the text null never reach this point, so those
							// fields keep their defaults, and unknown keys are ignored. For
							// example, key store_position_x with value 12.5 sets x to 12.5f, while
							// a non-numeric value throws NumberFormatException, which the catch
							// blocks below do not handle.
							if(key.equals("store_area")){
								storeObject.area = keyValue;
							}else if(key.equals("store_floor")){
								storeObject.floor = keyValue;
							}else if(key.equals("store_id")){
								storeObject.id = keyValue;
							}else if(key.equals("store_name")){
								storeObject.name = keyValue;
							}else if(key.equals("store_position_x")){
								storeObject.x = Float.parseFloat(keyValue);
							}else if(key.equals("store_position_y")){
								storeObject.y = Float.parseFloat(keyValue);
							}else if(key.equals("store_qrcode")){
								storeObject.qrcode = Integer.parseInt(keyValue);
							}else if(key.equals("store_tel")){
								storeObject.telephone = keyValue;
							}
							
						}
					}
					break;
				case XmlResourceParser.TEXT:
					
					break;
				case XmlResourceParser.END_TAG:
					if("dict".equals(xrp.getName())){
						// Clearing key and value after each dict stops a key left over from one
						// store from being applied to the next.
						mMapStoreList.add(storeObject);
						key = null;
						keyValue = null;
						storeObject = null;
					}
					break;
				case XmlResourceParser.END_DOCUMENT:
					break;
				}
				xrp.next();
			}
		} catch (XmlPullParserException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }

	/**
	 * Store is a non-static inner class, so each instance is tied to an enclosing ShopInMap, as
	 * parse creates it.
	 */
	public class Store {
		
	    //商家id
	    public String id;

		//楼层号
	    public String floor;
	    
	    //商家名称
	    public String name;
	    
	    //商家位置信息(图)
	    public float x;
	    public float y;
		
	    //二维码
	    public int qrcode;
	    
	    //商家联系方式
	    public String telephone;
	    
	    //店铺区域号
	    public String area;
	}
}
