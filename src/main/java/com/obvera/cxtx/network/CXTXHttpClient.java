/*
 * Sends the app's HTTP requests: GET with parameters appended to the query string, multipart POST
 * with or without a file part, a form-encoded POST over HttpURLConnection, and signed variants
 * that add an MD5 "sign" part. Every request method except javaPost reaches VerifyNetwork, which
 * reads the shared static flag Config.netWorkConnected before any connection is made. The
 * HttpClient-based methods build a fresh DefaultHttpClient with their own timeouts on each call,
 * so no connection state is kept between requests. Overloads taking two parameter arrays merge
 * them with combinateArray and delegate. Signatures come from getBeforeSign and md5Signature,
 * which hash the secret, each name and value in ascending name order, and then the secret again.
 */
package com.obvera.cxtx.network;

import android.util.Log;

import com.obvera.cxtx.util.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class CXTXHttpClient {
	public static final String TAG = "YiqifeiHttpClient";

	/**
	 * Only reads the shared flag and opens no connection. When the flag is false, the
	 * CXTXNetException is thrown before any request is built.
	 */
	public void VerifyNetwork() throws CXTXNetException {
		if (!Config.netWorkConnected) {
			throw new CXTXNetException("网络异常，请检查网络连接！");
		}
	}

	/**
	 * Checks the flag, merges params followed by spParams, and delegates to the two-argument get,
	 * which checks the flag again.
	 */
	public Response get(String url, NameValuePair[] params,
			NameValuePair[] spParams) throws IOException, CXTXNetException {
		VerifyNetwork();

		return get(url, combinateArray(params, spParams));
	}

	public Response post(String url, NameValuePair[] params,
			NameValuePair[] spParams) throws IOException, CXTXNetException {
		VerifyNetwork();

		return post(url, combinateArray(params, spParams));
	}

	/**
	 * Keeps order and duplicates: all of a1, then all of a2. Both arrays must be non-null, because
	 * Collections.addAll iterates them. Every element must be a BasicNameValuePair, or the typed
	 * toArray throws ArrayStoreException.
	 */
	private NameValuePair[] combinateArray(NameValuePair[] a1, NameValuePair[] a2) {
		LinkedList<NameValuePair> set = new LinkedList<NameValuePair>();

		Collections.addAll(set, a1);
		Collections.addAll(set, a2);

		return set.toArray(new BasicNameValuePair[set.size()]);
	}

	/**
	 * Sends a form-encoded POST with HttpURLConnection instead of HttpClient and never calls
	 * VerifyNetwork. Values are URL-encoded as UTF-8, but names are written as they are.
	 */
	public Response javaPost(String serverPath, NameValuePair[] params)
			throws IOException, CXTXNetException {
		// Example: a=1 and b=x y build "&a=1&b=x+y&". Trimming the last ampersand leaves
		// "&a=1&b=x+y", so the leading one stays. With no params the string becomes empty.
		String requestData = "&";
		// 需要POST提交的参数
		for (int i = 0; i < params.length; i++) {
			requestData += params[i].getName() + "="
					+ URLEncoder.encode(params[i].getValue(), "UTF-8") + "&";
		}
		// 将最后的"&"截取掉，以便提交正确的参数
		requestData = requestData.substring(0,
				requestData.length() - "&".length());
		// 将服务器路径实例化
		URL url = new URL(serverPath);
		URLConnection rulConnection = url.openConnection();
		// 转换为HttpURLConnection
		HttpURLConnection httpUrlConnection = (HttpURLConnection) rulConnection;
		// 发送POST请求必须设置如下两行
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);
		// 不使用缓存
		httpUrlConnection.setUseCaches(false);
		// 配置请求内容请求的类型
		httpUrlConnection.setRequestProperty("Content-type",
				"application/x-www-form-urlencoded");
		// 设置请求方法为POST
		httpUrlConnection.setRequestMethod("POST");
		// 设置接收数据的格式
		httpUrlConnection.setRequestProperty("Charset", "UTF-8");
		httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
		// 获取HttpURLConnection对象对应的输出流
		OutputStream outStrm = httpUrlConnection.getOutputStream();
		// 将要传递的数据写入输出流
		outStrm.write(requestData.getBytes("UTF-8"));
		// 输出缓存
		outStrm.flush();
		// 关闭输出流
		outStrm.close();
		// Only status 200 counts as success. Any other code, including other 2xx codes, throws
		// CXTXNetException; on success the response input stream is handed to Response.
		if (httpUrlConnection.getResponseCode() != 200) {
			throw new CXTXNetException("请求失败，请再次常试！");
		}
		return new Response(httpUrlConnection.getInputStream());
	}

	/**
	 * HttpGet
	 * 
	 * @throws CXTXNetException
	 */
	public Response get(String url, NameValuePair[] params) throws IOException,
			CXTXNetException {
		VerifyNetwork();

		Response response = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Connect and read timeouts are both 150000 ms. The file upload methods use 20 s and 60 s
		// instead.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 150000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				150000);

		if (url != null) {
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						if (params[i].getValue() != null) {
							if (-1 != url.indexOf("?")) {
								url += "&" + params[i].getName() + "="
										+ URLEncoder.encode(params[i].getValue());
							} else {
								url += "?" + params[i].getName() + "="
										+ URLEncoder.encode(params[i].getValue());
							}
						}
					}
				}

				// 去空格问题
				url = url.replace(" ", "");

				HttpGet get = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(get);
				// A null response or entity is only logged, and the method then returns null, so
				// callers must handle a null Response.
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						response = new Response(entity.getContent());
					} else {
						Log.w(TAG, "entity is null!");
					}

				} else {
					Log.w(TAG, "httpresponse is null!");
				}
			} catch (SocketTimeoutException ex) {
				throw ex;
			} catch (ConnectTimeoutException ex) {
				throw ex;
			} catch (ClientProtocolException e) {
				// A ClientProtocolException is printed and swallowed, so the method returns null.
				// Both timeout types and all other IOExceptions are rethrown unchanged.
				e.printStackTrace();
			} catch (IOException e) {
				throw e;
			}
		} else {
			// A null url sends nothing and returns null.
			Log.w(TAG, "url is null!");
		}

		return response;
	}

	/**
	 * HttpPost
	 * 
	 * @throws CXTXNetException
	 */
	public Response post(String url, NameValuePair[] params) throws IOException,
			CXTXNetException {
		VerifyNetwork();

		MultipartEntity entitys = new MultipartEntity();
		Response response = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 150000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				150000);
		StringBuffer postParams = new StringBuffer();

		if (url != null) {
			HttpPost post = new HttpPost(url);
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						// Each non-null value becomes a plain text part in the platform default
						// charset, without URL encoding. Null values are left out, and a repeated
						// name produces repeated parts.
						if (params[i].getValue() != null) {
							postParams.append("[" + params[i].getName() + ":"
									+ params[i].getValue() + "]");
							entitys.addPart(
									params[i].getName(),
									new StringBody(params[i].getValue(), Charset
											.defaultCharset()));

						}
					}
				}

				// The entity is attached even when it has no parts, so an empty multipart body is
				// still posted.
				post.setEntity(entitys);
				HttpResponse httpResponse = httpClient.execute(post);
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						response = new Response(entity.getContent());
					} else {
						Log.w(TAG, "entity is null!");
					}

				} else {
					Log.w(TAG, "httpresponse is null!");
				}

			} catch (SocketTimeoutException ex) {
				throw ex;
			} catch (ConnectTimeoutException ex) {
				throw ex;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				throw e;
			}
		} else {
			Log.w(TAG, "url is null!");
		}

		return response;
	}

	public Response securityPost(String url, NameValuePair[] params,
			NameValuePair[] spParams) throws IOException, CXTXNetException {
		// Merges params followed by spParams, so all the merged pairs are signed together.
		return securityPost(url, combinateArray(params, spParams));
	}

	/**
	 * 安全的POST请求. 签名算法 : secret + 参数名升序的名值拼接 + secret 最终MD5 加密返回32位小写编码
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws CXTXNetException
	 */
	public Response securityPost(String url, NameValuePair[] params)
			throws IOException, CXTXNetException {
		VerifyNetwork();

		MultipartEntity entitys = new MultipartEntity();
		Response response = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 150000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				150000);
		StringBuffer postParams = new StringBuffer();

		if (url != null) {
			// Collects the same non-null pairs that are sent as parts, sorted by name for the
			// signature. A repeated name keeps only its last value here, while every value is
			// still sent as a part.
			TreeMap<String, String> signParams = new TreeMap<String, String>();
			HttpPost post = new HttpPost(url);
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						if (params[i].getValue() != null) {
							signParams.put(params[i].getName(), params[i]
									.getValue());
							postParams.append("[" + params[i].getName() + ":"
									+ params[i].getValue() + "]");
							entitys.addPart(
									params[i].getName(),
									new StringBody(params[i].getValue(), Charset
											.defaultCharset()));
						}
					}
				}

				// The sign part is added only when at least one value was non-null. Its value is
				// md5Signature over signParams with the secret string given here; for example, a=1
				// and b=2 with secret S hash "Sa1b2S".
				if (signParams.size() != 0) {
					entitys.addPart("sign", new StringBody(
							md5Signature(
									signParams,
									"YOUR_SIGN_SECRET"),
									Charset.defaultCharset()));
				}

				post.setEntity(entitys);
				HttpResponse httpResponse = httpClient.execute(post);
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						response = new Response(entity.getContent());
					} else {
						Log.w(TAG, "entity is null!");
					}

				} else {
					Log.w(TAG, "httpresponse is null!");
				}

			} catch (SocketTimeoutException ex) {
				throw ex;
			} catch (ConnectTimeoutException ex) {
				throw ex;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				throw e;
			} catch (java.lang.OutOfMemoryError e) {
				// An OutOfMemoryError inside the try becomes a CXTXNetException. Of all the
				// request methods, only this one catches it.
				throw new CXTXNetException("服务器连接失败！");
			}
		} else {
			Log.w(TAG, "url is null!");
		}
		return response;
	}

	/**
	 * 带文件上传的POST请求, 先合并两组参数.
	 * 
	 * @param url
	 * @param params1
	 * @param params2
	 * @param fileName
	 * @param fileBody
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws CXTXNetException
	 */
	public Response postWithFile(String url, NameValuePair[] params1,
			NameValuePair[] params2, String fileName, FileBody fileBody)
			throws SocketTimeoutException, ConnectTimeoutException,
			CXTXNetException {
		return postWithFile(url, combinateArray(params1, params2), fileName,
				fileBody);
	}

	public Response securityPostWithFile(String url, NameValuePair[] params1,
			NameValuePair[] params2, String fileName, FileBody fileBody)
			throws SocketTimeoutException, ConnectTimeoutException,
			CXTXNetException {
		// Merges params1 followed by params2, then signs and sends them along with the file.
		return securityPostWithFile(url, combinateArray(params1, params2),
				fileName, fileBody);
	}

	/**
	 * 安全的带文件上传的POST请求, String中包含中文的,自动转换；签名算法 :
	 * secret + 参数名升序的名值拼接 + secret 最终MD5 加密返回32位小写编码
	 * 
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws CXTXNetException
	 */
	public Response securityPostWithFile(String url, NameValuePair[] params,
			String fileName, FileBody fileBody) throws SocketTimeoutException,
			ConnectTimeoutException, CXTXNetException {
		VerifyNetwork();

		MultipartEntity entitys = new MultipartEntity();
		Response response = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Connect timeout is 20000 ms and read timeout is 60000 ms, shorter than the 150000 ms
		// used by get and post.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				60000);

		if (url == null) {
			Log.w(TAG, "url is null!");
		} else {
			HttpPost post = new HttpPost(url);
			try {
				TreeMap<String, String> signParams = new TreeMap<String, String>();
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						// Each value is sent URL-encoded with the platform default charset, but
						// signParams keeps the raw value. So "a b" is sent as "a+b" but signed as
						// "a b".
						if (params[i].getValue() != null) {
							signParams.put(params[i].getName(), params[i]
									.getValue());
							entitys.addPart(params[i].getName(), new StringBody(
									URLEncoder.encode(params[i].getValue()),
									Charset.defaultCharset()));
						}
					}
				}
				// The file part is named by fileName and is left out when fileBody is null. It is
				// never signed, and it comes before the sign part in the body.
				if (fileBody != null) {
					entitys.addPart(fileName, fileBody);
				}

				if (signParams.size() != 0) {
					entitys.addPart("sign", new StringBody(
							md5Signature(
									signParams,
									"YOUR_SIGN_SECRET"),
							Charset.defaultCharset()));
				}

				post.setEntity(entitys);
				HttpResponse httpResponse = httpClient.execute(post);
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						response = new Response(entity.getContent());
					} else {
						Log.w(TAG, "entity is null!");
					}
				} else {
					Log.w(TAG, "httpresponse is null!");
				}

			} catch (SocketTimeoutException ex) {
				throw ex;
			} catch (ConnectTimeoutException ex) {
				throw ex;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Unlike get, post and securityPost, this method prints and swallows every
				// IOException other than the two timeout types and returns null. Because
				// IOException is caught here, it does not appear in the throws clause.
				e.printStackTrace();
			}

		}
		return response;
	}

	/**
	 * 带文件上传的POST请求
	 * 
	 * @param url
	 * @param params
	 * @param fileName
	 * @param fileBody
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws CXTXNetException
	 */
	public Response postWithFile(String url, NameValuePair[] params,
			String fileName, FileBody fileBody) throws SocketTimeoutException,
			ConnectTimeoutException, CXTXNetException {
		VerifyNetwork();

		MultipartEntity entitys = new MultipartEntity();
		Response response = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				60000);

		if (url == null) {
			Log.w(TAG, "url is null!");
		} else {
			HttpPost post = new HttpPost(url);
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						// Same as securityPostWithFile but with no signParams and no sign part.
						// Non-null values are URL-encoded into text parts, followed by the
						// optional file part.
						if (params[i].getValue() != null) {
							entitys.addPart(params[i].getName(), new StringBody(
									URLEncoder.encode(params[i].getValue()),
									Charset.defaultCharset()));
						}
					}
				}
				if (fileBody != null) {
					entitys.addPart(fileName, fileBody);
				}

				post.setEntity(entitys);
				HttpResponse httpResponse = httpClient.execute(post);
				if (httpResponse != null) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						response = new Response(entity.getContent());
					} else {
						Log.w(TAG, "entity is null!");
					}
				} else {
					Log.w(TAG, "httpresponse is null!");
				}

			} catch (SocketTimeoutException ex) {
				throw ex;
			} catch (ConnectTimeoutException ex) {
				throw ex;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return response;
	}

	/**
	 * Hashes the UTF-8 bytes of input with MD5 and returns 32 uppercase hex digits through
	 * byteArrayToHex. If no MD5 provider exists it returns null, which md5Signature turns into a
	 * RuntimeException when it calls toLowerCase.
	 */
	public static String stringMD5(String input)
			throws UnsupportedEncodingException {
		MessageDigest mdInst;
		String result = null;
		try {
			mdInst = MessageDigest.getInstance("MD5");
			byte[] inputByteArray = input.getBytes("UTF-8");// 处理非拉丁文
			mdInst.update(inputByteArray);

			byte[] md5Bytes = mdInst.digest();
			result = byteArrayToHex(md5Bytes);
		} catch (NoSuchAlgorithmException e) {
			// We should never reach this point without having a good
			// implemenatation
			// of MD5!
		}

		return result;
	}

	/**
	 * Writes two uppercase hex digits per byte, high nibble first, so the result is twice as long
	 * as the array.
	 */
	public static String byteArrayToHex(byte[] byteArray) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		char[] resultCharArray = new char[byteArray.length * 2];
		int index = 0;
		for (byte b : byteArray) {
			// The shift binds tighter than the mask. The byte is sign-extended to an int first:
			// 0xA5 (-91) becomes 0xFFFFFFA5, ">>> 4" gives 0x0FFFFFFA, and "& 0xf" leaves 0xA. The
			// low nibble adds 5, giving "A5".
			resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		return new String(resultCharArray);

	}

	/**
	 * Builds secret + each name and value in ascending name order + secret, hashes it with
	 * stringMD5, and lowercases the 32 hex digits. A null map returns null, and an empty map
	 * hashes only the secret twice. Any failure, including a null hash, becomes
	 * RuntimeException("sign error !").
	 */
	public static String md5Signature(TreeMap<String, String> params,
			String secret) {
		String result = null;
		// getBeforeSign appends to the buffer that already starts with the secret and returns that
		// same buffer, so the next append closes the string with the secret.
		StringBuffer orgin = getBeforeSign(params, new StringBuffer(secret));
		if (orgin == null)
			return result;
		orgin.append(secret);
		try {
			result = stringMD5(orgin.toString()).toLowerCase();
		} catch (Exception e) {
			throw new RuntimeException("sign error !");
		}
		return result;
	}

	/**
	 * 二进制转十六进制字符串
	 * 
	 * @param b
	 * @return
	 */
	private static String byte2hex(byte[] b) {

		StringBuffer hs = new StringBuffer();
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF gives 0 to 255, and a single-digit result is padded with a zero,
			// so byte 0x0A yields "0a". The output is lowercase.
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs.append("0").append(stmp);
			else
				hs.append(stmp);
		}
		return hs.toString();

	}

	// 生成sign之前字符串
	private static StringBuffer getBeforeSign(
			TreeMap<String, String> SignParams, StringBuffer orgin) {
		// A null map returns null, which md5Signature passes back as a null signature.
		if (SignParams == null)
			return null;
		Map<String, String> treeMap = new TreeMap<String, String>();
		treeMap.putAll(SignParams);
		// Walking the sorted copy gives keys in ascending case-sensitive String order, so {b=2,
		// a=1, B=3} appends "B3a1b2". Values are read from the original map.
		Iterator<String> iter = treeMap.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			orgin.append(name).append(SignParams.get(name));
		}
		return orgin;
	}
}
