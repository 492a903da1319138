/*
 * Holds two image paths for one picture: big comes from "img_path1" and small from "img_path2",
 * and both keys are required.
 */
package com.obvera.cxtx.unit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PicturePair implements Serializable {
	private static final long serialVersionUID = -8903644913677446659L;

	public String big;
	public String small;

	public PicturePair(JSONObject obj) throws JSONException {
		big = obj.getString("img_path1");
		small = obj.getString("img_path2");
	}
}
