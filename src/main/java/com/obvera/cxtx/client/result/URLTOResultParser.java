/*
 * Parses text of the form urlto:title:uri into a URIParsedResult and returns null for anything
 * else. Only an all-lowercase or all-uppercase prefix is matched.
 */
package com.obvera.cxtx.client.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

public final class URLTOResultParser extends ResultParser {

	/**
	 * Handles URIs, which might be called "URLTO" scheme result type.
	 * 
	 */
	@Override
	public URIParsedResult parse(Result result) {

		String title = null;
		String uri = null;
		String rawText = result.getText();
		if (rawText.startsWith("urlto:") || rawText.startsWith("URLTO:")) {
			int titleEnd = rawText.indexOf(':', 6);
			if (titleEnd >= 0) {
				title = titleEnd > 6 ? rawText.substring(6, titleEnd) : null;
				uri = rawText.substring(titleEnd + 1);
				return new URIParsedResult(uri, title);
			}
		}
		return null;
	}

}
