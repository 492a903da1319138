/*
 * Bundles the home screen data read from one response. The constructor hands the same Response to
 * three list parsers, and each of them parses the body itself and pulls out its own array. A
 * failure in any of them aborts construction.
 */
package com.obvera.cxtx.unit;

import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.Response;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;

public class IndexData implements Serializable {
	
	public List<IndexTopAd> mTopAds;
	public List<Recommendation> mRecommedArray;
	public List<Trends> mTrendsArray;

	public IndexData(Response res) throws JSONException, CXTXNetException {
		mTopAds = IndexTopAd.constructure(res);
		mRecommedArray = Recommendation.constructureList(res);
		mTrendsArray = Trends.structureTrendslList(res);
	}
}
