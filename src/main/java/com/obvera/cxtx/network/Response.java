/*
 * Wraps one HTTP response body: the constructor reads the whole stream as UTF-8 text, and
 * checkError turns a JSON error_response object into CXTXNetException.
 */
package com.obvera.cxtx.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应，读取时即缓存整个响应体，可重复读取
 * 
 */
public class Response {
	private String mBody;

	public Response(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Closed even if a read throws.
			is.close();
		}
		mBody = out.toString("UTF-8");
	}

	public String asString() {
		return mBody;
	}

	/**
	 * 响应为 {"error_response":{"code":N,"msg":"..."}} 时抛出带服务器消息的异常
	 */
	public void checkError() throws CXTXNetException {
		JSONObject obj;
		try {
			obj = new JSONObject(mBody);
		} catch (JSONException e) {
			// A body that is not a JSON object is not treated as an error.
			return;
		}
		JSONObject err = obj.optJSONObject("error_response");
		if (err != null) {
			// A missing msg or code falls back to "Unknown error!" and -1.
			throw new CXTXNetException(err.optString("msg", "Unknown error!"),
					err.optInt("code", -1));
		}
	}
}
