/*
 * Holds a membership card's two image paths, taking small from level_card_img1 and big from
 * level_card_img2; a missing key throws JSONException.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员卡展示图片类型
 * 
 */
public class VipLevelPicturePair implements Serializable{
	private static final long serialVersionUID = -8903644913677446659L;
	public VipLevelPicturePair(JSONObject obj) throws JSONException {
        small = obj.getString("level_card_img1");
        big = obj.getString("level_card_img2");
	}
	public String small;
	public String big;
}
