/*
 * Parses the "my_vip_info" object of a response into the card images, level, experience, credits
 * and privilege list. Level, experience and credits are kept as text, and only the maximum
 * experience is parsed to an int.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVipInfo {
	

	public VipLevelPicturePair pp;
	public String level;
	public String experence;
	public int experience_max;
	public String credits;
	public String[] my_privileges;
	
	public MyVipInfo(Response res) throws JSONException, CXTXNetException {
		JSONObject jObj = new JSONObject(res.asString());
		
		JSONObject vipObj = jObj.getJSONObject("my_vip_info");
		JSONObject picturePairObj = vipObj.getJSONObject("level_card_img");
		// The card image pair is parsed first, so a missing "level_card_img" fails before any
		// other field is set.
		pp = new VipLevelPicturePair(picturePairObj);
		level = vipObj.getString("level");
		experence = vipObj.getString("experience");
		// An empty value leaves experience_max at 0.
		if(!vipObj.getString("experience_max").equals("")) {
			experience_max = vipObj.getInt("experience_max");
		}
		credits = vipObj.getString("credits");

		JSONArray jarray = vipObj.getJSONArray("my_privileges");
		// An empty privilege array leaves my_privileges null rather than a zero-length array, so
		// callers must check for null.
		if (jarray != null && jarray.length() > 0) {
			my_privileges = new String[jarray.length()];

			for (int i = 0; i < my_privileges.length; i++) {
				// Each element must be a JSON string, because any other value makes the cast throw
				// ClassCastException.
				my_privileges[i] = (String) jarray.get(i);
			}
		}

	}
}
