/*
 * Stand-in for the app's backend server (the HTTP API that CXTXServer calls, and the hosts that serve
 * its images and downloads), which can't be had. A small working replacement on NanoHTTPD, started
 * in-process by the tests and the start: one endpoint per CXTXServer method at /app/<method>, the
 * catalogue read from data.json beside this file, accounts, carts, favourites, orders, appointments,
 * coupon downloads, points and profile edits kept in memory per uid, and the files of img/ served by
 * file name under /cxtx/, /app/ and /data/ (all host names in stubs/hosts point here).
 */
package com.obvera.cxtx.server;

import java.io.Closeable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class BackendServer {

	public static final int PORT = 8080;
	private static final String KEEPER = "cxtx-backend-keeper";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String[] BASIC = { "nick", "sex", "email", "birthday", "hobby", "photo" };
	private static final String[] AUTO = { "lp_number", "brand_code", "brand_name", "type_name", "cc", "transmission", "switch_time", "color" };
	private static final String[] WORK = { "work_area", "family_annual_income" };
	private static final String[] REAL = { "name", "nationality", "nationality_name", "id_type", "id_number", "address" };
	private static final String[] INT_FIELDS = { "sex", "transmission", "id_type" };
	private static final String[] SECOND_HAND = { "brand_code", "brand", "model", "cc", "switch_type", "switch_time", "color", "contact_method" };
	private static BackendServer sInstance;

	/** A registered user; pwd is the lowercase MD5 hex of the plain password, profile holds user_info fields by JSON key. */
	public static class Account {
		public String uid, mobile, pwd;
		public int points, experience;
		public final Map<String, String> profile = new HashMap<String, String>();
	}

	/** Fails one request with {"error_response":{"code":..,"msg":..}}. */
	private static class Fail extends Exception {
		final int mCode;
		Fail(int code, String msg) { super(msg); mCode = code; }
	}

	/** Holds the running server where a copy of this class loaded by another class loader (another Robolectric sandbox) finds and stops it. */
	private static class Keeper extends Thread implements Closeable {
		final NanoHTTPD mHttp;
		Keeper(NanoHTTPD http) { super(KEEPER); mHttp = http; setDaemon(true); }
		public void run() { while (mHttp.isAlive()) try { Thread.sleep(60000); } catch (InterruptedException e) { return; } }
		public void close() { mHttp.stop(); interrupt(); }
	}

	// The catalogue (data.json, mutable: product stock goes down with orders) and the state, for tests to read.
	public JSONObject mData;
	public final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	public final Map<String, List<JSONObject>> mCarts = new HashMap<String, List<JSONObject>>();
	public final Map<String, List<JSONObject>> mFavorites = new HashMap<String, List<JSONObject>>();
	public final Map<String, List<JSONObject>> mOrders = new HashMap<String, List<JSONObject>>();
	public final Map<String, List<JSONObject>> mAppointments = new HashMap<String, List<JSONObject>>();
	public final Map<String, List<JSONObject>> mCoupons = new HashMap<String, List<JSONObject>>();
	public final List<JSONObject> mSecondHandCars = new ArrayList<JSONObject>();
	private final Map<String, String> mSmsCodes = new HashMap<String, String>();
	private final Map<String, String> mValidCodes = new HashMap<String, String>();
	private final Map<String, String> mNewPasswords = new HashMap<String, String>();
	private final Map<String, Integer> mCouponStock = new HashMap<String, Integer>();
	private final Random mRandom = new Random();
	private int mSeq;

	private final NanoHTTPD mHttp = new NanoHTTPD(address(), PORT) {
		@Override
		public Response serve(IHTTPSession session) {
			return BackendServer.this.serve(session);
		}
	};

	private BackendServer() {
		reset();
	}

	/** Listens where the hosts mapping (stubs/hosts, -Djdk.net.hosts.file) points the app's server host. */
	private static String address() {
		try {
			return InetAddress.getByName("app.server.example").getHostAddress();
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** Starts the server on the address stubs/hosts gives the app's hosts, port 8080, once; later calls return the running one. */
	public static synchronized BackendServer start() {
		if (sInstance != null && sInstance.mHttp.isAlive())
			return sInstance;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof Closeable && KEEPER.equals(t.getName())) {
				try { ((Closeable) t).close(); } catch (IOException e) { }
			}
		}
		BackendServer server = new BackendServer();
		try {
			server.mHttp.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			throw new IllegalStateException("无法在端口" + PORT + "启动后台服务", e);
		}
		new Keeper(server.mHttp).start();
		sInstance = server;
		return server;
	}

	/** Back to the data file's catalogue, with no accounts and no stored state. */
	public synchronized void reset() {
		try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
			mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			mCouponStock.clear();
			for (JSONObject c : items("coupons"))
				mCouponStock.put(c.getString("id"), c.getInt("stock"));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("data.json", e);
		}
		mAccounts.clear(); mCarts.clear(); mFavorites.clear(); mOrders.clear(); mAppointments.clear();
		mCoupons.clear(); mSecondHandCars.clear(); mSmsCodes.clear(); mValidCodes.clear(); mNewPasswords.clear();
		mSeq = 0;
	}

	/** The last SMS code generated for the mobile (also printed), or null. */
	public synchronized String smsCode(String mobile) {
		return mSmsCodes.get(mobile);
	}

	/** The password forgotPwd last generated for the mobile (also printed), or null. */
	public synchronized String newPassword(String mobile) {
		return mNewPasswords.get(mobile);
	}

	public synchronized Account account(String mobile) {
		for (Account a : mAccounts.values())
			if (a.mobile.equals(mobile))
				return a;
		return null;
	}

	/** Registers an account directly (as userRegister does after its code check). */
	public synchronized Account addAccount(String mobile, String plainPwd) {
		Account a = new Account();
		a.uid = String.valueOf(10001 + mAccounts.size());
		a.mobile = mobile;
		a.pwd = md5(plainPwd);
		a.profile.put("photo", mData.optString("photo"));
		mAccounts.put(a.uid, a);
		return a;
	}

	private Response serve(IHTTPSession session) {
		String uri = session.getUri();
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		boolean known = uri.startsWith("/app/") || uri.startsWith("/cxtx/") || uri.startsWith("/data/");
		if (known && name.indexOf('.') > 0 && session.getMethod() == NanoHTTPD.Method.GET)
			return file(name);
		if (!uri.startsWith("/app/"))
			return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		String body;
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == NanoHTTPD.Method.POST) {
				// Plain parts are decoded with the request's charset (the client's multipart names US-ASCII): make it UTF-8.
				String type = session.getHeaders().get("content-type");
				if (type != null)
					session.getHeaders().put("content-type", type.replaceAll("(?i);\\s*charset=[^;]*", "") + "; charset=UTF-8");
				try {
					session.parseBody(files);
				} catch (NanoHTTPD.ResponseException e) {
					// A multipart body without parts (a method with no parameters).
				}
			}
			// Parts that carry their own Content-Type (the client's StringBody parts) are kept in temporary files.
			Map<String, String> q = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
				String v = e.getValue().isEmpty() ? null : e.getValue().get(0);
				String path = files.get(e.getKey());
				if (v == null && path != null)
					v = path.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
				q.put(e.getKey(), v);
			}
			String host = session.getHeaders().get("host");
			synchronized (this) {
				body = answer(name, q, "http://" + (host != null ? host : "app.server.example:" + PORT) + "/").toString();
			}
		} catch (Fail f) {
			System.out.println("[后台] " + name + ": " + f.getMessage());
			body = error(f.mCode, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			body = error(500, "服务器内部错误");
		}
		return NanoHTTPD.newFixedLengthResponse(Status.OK, JSON, body);
	}

	private static String error(int code, String msg) {
		try {
			return new JSONObject().put("error_response", new JSONObject().put("code", code).put("msg", msg)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private Response file(String name) {
		InputStream in = name.matches("[A-Za-z0-9_.-]+") ? BackendServer.class.getResourceAsStream("img/" + name) : null;
		if (in == null)
			return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		try (InputStream is = in) {
			byte[] b = is.readAllBytes();
			String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=UTF-8"
					: name.endsWith(".xml") ? "text/xml; charset=UTF-8"
					: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
			return NanoHTTPD.newFixedLengthResponse(Status.OK, mime, new ByteArrayInputStream(b), b.length);
		} catch (IOException e) {
			return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
		}
	}

	private JSONObject answer(String m, Map<String, String> q, String base) throws Fail, JSONException {
		switch (m) {
		case "userLogin": {
			Account a = account(need(q, "mobile"));
			if (a == null)
				throw new Fail(1002, "该手机号尚未注册");
			if (!need(q, "pwd").equalsIgnoreCase(a.pwd))
				throw new Fail(1003, "密码错误");
			return userInfo(a);
		}
		case "userRegister": {
			String mobile = mobile(q);
			if (account(mobile) != null)
				throw new Fail(1005, "该手机号已注册");
			String pwd = need(q, "pwd");
			checkCode(mobile, q);
			Account a = addAccount(mobile, pwd);
			return wrap("register_response", new JSONObject().put("uid", a.uid).put("mobile", a.mobile));
		}
		case "getAuthCode": {
			String mobile = mobile(q);
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mSmsCodes.put(mobile, code);
			mValidCodes.put(mobile, code);
			// No SMS goes out in this stub: the code is only printed and kept for smsCode to
			// return, although the reply says it has been sent.
			System.out.println("[短信] " + mobile + " 验证码：" + code);
			return ok("验证码已发送，请注意查收");
		}
		case "forgotPwd": {
			Account a = account(need(q, "mobile"));
			if (a == null)
				throw new Fail(1002, "该手机号尚未注册");
			String pwd = String.format("%06d", mRandom.nextInt(1000000));
			a.pwd = md5(pwd);
			mNewPasswords.put(a.mobile, pwd);
			// The new password is not texted either: it is only printed and kept for newPassword
			// to return, although the reply says it went to the phone by SMS.
			System.out.println("[短信] " + a.mobile + " 新密码：" + pwd);
			return ok("新密码已通过短信发送到您的手机");
		}
		case "changePwd": {
			Account a = user(q);
			if (!md5(need(q, "old_pwd")).equals(a.pwd))
				throw new Fail(1003, "原密码错误");
			a.pwd = md5(need(q, "new_pwd"));
			return ok("密码修改成功");
		}
		case "updateMobileById": {
			Account a = user(q);
			String mobile = mobile(q);
			if (!md5(need(q, "pwd")).equals(a.pwd))
				throw new Fail(1003, "密码错误");
			Account other = account(mobile);
			if (other != null && other != a)
				throw new Fail(1005, "该手机号已被其他账号使用");
			checkCode(mobile, q);
			a.mobile = mobile;
			return ok("手机号码修改成功");
		}
		case "updateBasicInfoById":
			return edit(q, BASIC);
		case "updateCarInfoById":
			return edit(q, AUTO);
		case "updateWorkInfoById":
			return edit(q, WORK);
		case "updateRealInfoById":
			return edit(q, REAL);
		case "getUserDetailInfo":
			return userInfo(user(q));
		case "getMyVipInfoById": {
			Account a = user(q);
			JSONObject lv = level(a);
			JSONObject card = new JSONObject().put("level_card_img1", lv.getString("card_small")).put("level_card_img2", lv.getString("card"));
			return wrap("my_vip_info", new JSONObject().put("level_card_img", card).put("level", lv.getString("level"))
					.put("experience", String.valueOf(a.experience)).put("experience_max", lv.getInt("max"))
					.put("credits", String.valueOf(a.points)).put("my_privileges", lv.getJSONArray("privileges")));
		}
		case "versionCheck": {
			JSONObject best = null;
			for (JSONObject v : items("app_versions"))
				if (v.getInt("type") == num(q, "type", 3) && (best == null || v.getDouble("version") > best.getDouble("version")))
					best = v;
			if (best == null)
				throw new Fail(1006, "暂无该类型的版本信息");
			return wrap("latest_app", sub(best, "type", "version", "release_log").put("url", base + best.getString("url")));
		}
		case "getBootLogo": {
			int w = num(q, "screen_width", 0), h = num(q, "screen_height", 0);
			JSONObject best = null;
			for (JSONObject l : items("boot_logos"))
				if (best == null || Math.abs(l.getInt("screen_width") - w) + Math.abs(l.getInt("screen_height") - h)
						< Math.abs(best.getInt("screen_width") - w) + Math.abs(best.getInt("screen_height") - h))
					best = l;
			return wrap("latest_img", sub(best, "screen_width", "screen_height", "version", "img_path"));
		}
		case "getIndexData":
			return new JSONObject().put("top_ads_array", mData.getJSONArray("index_ads"))
					.put("recommendation_array", mData.getJSONArray("recommendations"))
					.put("trends_array", page(trends(0), new HashMap<String, String>(), "type", "trend_id", "title", "img_path"));
		case "downloadMallCarTrends":
			return new JSONObject().put("trends_array", page(trends(num(q, "type", 0)), q, "type", "trend_id", "title", "img_path"));
		case "getTrendDetail": {
			JSONObject t = find("trends", "trend_id", need(q, "trend_id"), "该资讯不存在");
			return wrap("trend_detail", sub(t, "type", "trend_id", "title", "content")
					.put("img_path", pair(t.getString("img_big"), t.getString("img_path"))) // the client reads update_time as millis
					.put("update_time", String.valueOf(java.time.LocalDate.parse(t.getString("update_time")).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())));
		}
		case "getServerNotice":
			return new JSONObject().put("broadcast_array", page(items("notices"), q));
		case "getEtcGuideList": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject g : items("guides"))
				if (g.getInt("type") == num(q, "type", 1))
					l.add(g);
			return new JSONObject().put("service_guide_array", new JSONArray(l));
		}
		case "getAppointTypeList": {
			JSONArray l = new JSONArray();
			for (JSONObject t : items("appointment_types"))
				l.put(sub(t, "type", "name"));
			return new JSONObject().put("appointment_type_array", l);
		}
		case "submitAppointment": {
			Account a = user(q);
			JSONObject t = find("appointment_types", "type", need(q, "type"), "预约类型不存在");
			String mobile = need(q, "mobile");
			JSONObject s = find("shops", "id", t.getString("shop_id"), "商铺不存在");
			list(mAppointments, a.uid).add(0, new JSONObject().put("type", t.getInt("type")).put("type_name", t.getString("name"))
					.put("status", 1).put("shop_id", s.getString("id")).put("shop_name", s.getString("name")).put("tel", s.getString("tel"))
					.put("mobile", mobile).put("auto_info", opt(q, "auto_info")).put("time", now()));
			return ok("预约提交成功，我们会尽快与您联系");
		}
		case "submitSecondHandCarInfo": {
			Account a = user(q);
			need(q, "contact_method");
			JSONObject r = new JSONObject().put("uid", a.uid).put("time", now());
			for (String k : SECOND_HAND)
				r.put(k, opt(q, k));
			mSecondHandCars.add(r);
			return ok("提交成功，评估师会尽快与您联系");
		}
		case "getCarBrandAndTypeInfo": {
			JSONObject b = find("car_brand_info", "type", String.valueOf(num(q, "type", 2)), "暂无车型数据");
			return sub(b, "version", "type").put("url", base + b.getString("url"));
		}
		case "downMallStoreGuide":
			return new JSONObject().put("mall_floor_array", mData.getJSONArray("floors"));
		case "downShopList": {
			int floor = num(q, "floor", 0);
			String kw = opt(q, "keyword").trim();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject s : items("shops"))
				if ((floor == 0 || s.getInt("floor") == floor) && s.getString("name").contains(kw))
					l.add(sub(s, "id", "name", "address").put("home_img_path", s.getString("logo")));
			return new JSONObject().put("shop_array", page(l, q));
		}
		case "quickGetShopInfo": {
			JSONObject s = find("shops", "id", need(q, "shop_id"), "商铺不存在");
			return new JSONObject().put("shop_basic_info", shopInfo(s, optUser(q))).put("promotion_array", page(promotions(s), q));
		}
		case "getShopActivityList":
			return new JSONObject().put("promotion_array", page(promotions(find("shops", "id", need(q, "shop_id"), "商铺不存在")), q));
		case "getDiscountList": {
			String shopId = opt(q, "shop_id"), kw = opt(q, "keyword").trim();
			int type = num(q, "type", 0);
			Account a = optUser(q);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : items("coupons")) {
				String shopName = find("shops", "id", c.getString("shop_id"), "商铺不存在").getString("name");
				if ((shopId.isEmpty() || shopId.equals(c.getString("shop_id"))) && (type == 0 || type == c.getInt("type"))
						&& (c.getString("description").contains(kw) || shopName.contains(kw)))
					l.add(new JSONObject().put("discount_id", c.getString("id")).put("discount_type", c.getInt("type"))
							.put("description", c.getString("description")).put("valid_date", c.getString("valid_date"))
							.put("shop_name", shopName).put("valid_download", downloadable(c, a)));
			}
			return new JSONObject().put("discount_array", page(l, q));
		}
		case "updateCouponStatus": {
			Account a = user(q);
			JSONObject c = find("coupons", "id", need(q, "discount_id"), "优惠券不存在");
			JSONObject s = find("shops", "id", c.getString("shop_id"), "商铺不存在");
			int n = num(q, "count", 1);
			if (n < 1)
				throw new Fail(1001, "下载数量不正确");
			if (n > downloadable(c, a))
				throw new Fail(1007, "可下载的优惠券数量不足");
			mCouponStock.put(c.getString("id"), mCouponStock.get(c.getString("id")) - n);
			for (int i = 0; i < n; i++)
				list(mCoupons, a.uid).add(0, new JSONObject().put("discount_id", c.getString("id"))
						.put("discount_id_index", c.getString("id") + "-" + String.format("%05d", ++mSeq)).put("discount_type", c.getInt("type"))
						.put("description", c.getString("description")).put("valid_date", c.getString("valid_date"))
						.put("shop_id", s.getString("id")).put("shop_name", s.getString("name")));
			return ok("成功下载" + n + "张优惠券");
		}
		case "downCouponList":
			return new JSONObject().put("discount_array", page(list(mCoupons, user(q).uid), q));
		case "getProductionList": {
			String shopId = opt(q, "shop_id"), type = opt(q, "type"), kw = opt(q, "keyword").trim();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject p : items("products")) {
				boolean in = !shopId.isEmpty() ? shopId.equals(p.getString("shop_id"))
						: type.isEmpty() || type.equals("0") || type.equals(p.getString("class"));
				if (in && p.getString("name").contains(kw))
					l.add(sub(p, "id", "name").put("lowest_price", lowestPrice(p)).put("logo_path", p.getString("logo")));
			}
			return new JSONObject().put("production_array", page(l, q));
		}
		case "getProductClassifyList": {
			JSONArray l = new JSONArray();
			for (JSONObject c : items("product_classes"))
				l.put(sub(c, "title", "sub_title", "img_path").put("indexId", c.getString("id")));
			return new JSONObject().put("mall_class_array", l);
		}
		case "getProductionBasicInfor": {
			JSONObject p = find("products", "id", need(q, "product_id"), "商品不存在");
			JSONObject s = find("shops", "id", p.getString("shop_id"), "商铺不存在");
			return wrap("production_basic_info", sub(p, "id", "name", "sub_class", "description").put("logo_path", p.getString("logo"))
					.put("img_array", pairs(p.getJSONArray("pictures"))).put("favorite", favorite(optUser(q), 2, p.getString("id")) != null ? 1 : 0)
					.put("shop_id", s.getString("id")).put("shop_name", s.getString("name")).put("shop_tel", s.getString("tel")));
		}
		case "favorite": {
			Account a = user(q);
			final int type = num(q, "type", 0), op = num(q, "op", 0);
			if (type != 1 && type != 2)
				throw new Fail(1001, "收藏类型不正确");
			if (op == 3) {
				list(mFavorites, a.uid).removeIf(f -> f.optInt("type") == type);
				return ok("收藏已清空");
			}
			String id = need(q, "id");
			JSONObject f = favorite(a, type, id);
			if (op == 1) {
				find(type == 1 ? "shops" : "products", "id", id, type == 1 ? "商铺不存在" : "商品不存在");
				if (f == null)
					list(mFavorites, a.uid).add(0, new JSONObject().put("type", type).put("id", id));
				return ok("收藏成功");
			}
			if (op != 2)
				throw new Fail(1001, "操作类型不正确");
			if (f == null)
				throw new Fail(1006, "该收藏不存在");
			list(mFavorites, a.uid).remove(f);
			return ok("已取消收藏");
		}
		case "GetMyFavoriteList": {
			int type = num(q, "type", 0);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject f : list(mFavorites, user(q).uid)) {
				if (type != 0 && f.getInt("type") != type)
					continue;
				boolean shop = f.getInt("type") == 1;
				JSONObject o = find(shop ? "shops" : "products", "id", f.getString("id"), "收藏对象不存在");
				// a shop shows its address, a product its price as the product lists give it
				String subTitle = shop ? o.getString("address") : String.valueOf(lowestPrice(o));
				l.add(new JSONObject().put("type", f.getInt("type")).put("id", f.getString("id")).put("img", o.getString("logo"))
						.put("title", o.getString("name")).put("sub_title", subTitle));
			}
			return new JSONObject().put("favorites_array", page(l, q));
		}
		case "updateIntegal": {
			Account a = user(q);
			JSONObject rules = mData.getJSONObject("integral_rules");
			String type = need(q, "type");
			if (!rules.has(type))
				throw new Fail(1001, "积分类型不正确");
			a.points += rules.getInt(type);
			a.experience += rules.getInt(type);
			return ok("获得" + rules.getInt(type) + "积分");
		}
		case "updateShoppingCart":
		case "updateShoppingCar":
			return cart(q);
		case "downShoppingCarList": {
			List<JSONObject> cart = list(mCarts, user(q).uid);
			if (cart.isEmpty())
				throw new Fail(1006, "购物车为空");
			return new JSONObject().put("production_array", page(cart, q));
		}
		case "submitOrder": {
			Account a = user(q);
			JSONObject p = find("products", "id", need(q, "product_id"), "商品不存在");
			JSONObject sc = subClass(p, opt(q, "sub_class_id"));
			JSONObject s = find("shops", "id", p.getString("shop_id"), "商铺不存在");
			int count = num(q, "count", 1);
			if (count < 1)
				throw new Fail(1001, "购买数量不正确");
			if (sc.getInt("buy_online") != 1)
				throw new Fail(1008, "该商品不支持在线购买");
			if (count > sc.getInt("reserve"))
				throw new Fail(1007, "商品库存不足");
			sc.put("reserve", sc.getInt("reserve") - count);
			String id = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format("%05d", ++mSeq);
			list(mOrders, a.uid).add(0, new JSONObject().put("order_id", id).put("alipay_order_id", "").put("status", 1)
					.put("product_id", p.getString("id")).put("product_name", p.getString("name")).put("sub_class_name", sc.getString("type_name"))
					.put("price", sc.getDouble("price")).put("count", count).put("total_price", money(sc.getDouble("price") * count))
					.put("redeem_code", "").put("shop_id", s.getString("id")).put("shop_name", s.getString("name"))
					.put("product_img_path", p.getString("logo")).put("creat_time", now()).put("pay_time", "")
					.put("finished_time", "").put("cancel_time", ""));
			return wrap("order_submit_response", new JSONObject().put("order_id", id));
		}
		case "downOrderList": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : list(mOrders, user(q).uid))
				l.add(sub(o, "order_id", "status", "product_id", "product_name", "sub_class_name", "count", "product_img_path")
						.put("total_price", String.format(Locale.ROOT, "%.2f", o.getDouble("total_price"))));
			return new JSONObject().put("order_array", page(l, q));
		}
		case "getOrderDetail": {
			String id = need(q, "order_id");
			for (JSONObject o : list(mOrders, user(q).uid))
				if (o.getString("order_id").equals(id))
					return new JSONObject().put("order_info", sub(o, "order_id", "alipay_order_id", "status", "total_price", "count", "redeem_code"))
							.put("production_info", sub(o, "product_id", "product_name", "sub_class_name", "price", "shop_id", "shop_name", "product_img_path"))
							.put("timeline", sub(o, "creat_time", "pay_time", "finished_time", "cancel_time"));
			throw new Fail(1006, "订单不存在");
		}
		case "downReserveList":
			return new JSONObject().put("appointment_array", page(list(mAppointments, user(q).uid), q));
		case "downActivityList":
			user(q);
			return new JSONObject().put("activities_array", page(items("activities"), q, "type", "id", "title", "img_path"));
		case "getActivityDetailById": {
			JSONObject a = find("activities", "id", need(q, "id"), "活动不存在");
			return wrap("activity_detail", sub(a, "type", "id", "title", "time", "content").put("img_path", pair(a.getString("img_big"), a.getString("img_path"))));
		}
		case "downFloorShopList": {
			// Data coordinates are pixels of a map_width x map_height floor map; the request's are pixels of a width x height image.
			int x = num(q, "x", 0), y = num(q, "y", 0), w = num(q, "width", 0), h = num(q, "height", 0);
			double sx = w > 0 ? (double) w / mData.getInt("map_width") : 1, sy = h > 0 ? (double) h / mData.getInt("map_height") : 1;
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject s : items("shops")) {
				double px = s.getDouble("x") * sx, py = s.getDouble("y") * sy, d = Math.hypot(px - x, py - y);
				if (s.getInt("floor") == num(q, "floor", 1) && d <= num(q, "distance", 200))
					l.add(new JSONObject().put("shopId", s.getString("id")).put("shopName", s.getString("name")).put("shopTel", s.getString("tel"))
							.put("floor", s.getInt("floor")).put("areaId", s.getString("area_id")).put("areaName", s.getString("area_name"))
							.put("locationX", px).put("locationY", py).put("qrCode", s.getString("qr_code")).put("distance", d));
			}
			l.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
			return new JSONObject().put("shopList", page(l, q));
		}
		case "getBrcodeShop": {
			JSONObject s = find("shops", "qr_code", need(q, "qrcode").trim(), "未找到该二维码对应的商铺");
			return wrap("locationShop", new JSONObject().put("floor", s.getInt("floor")).put("areaId", s.getString("area_id"))
					.put("areaName", s.getString("area_name")).put("locationX", String.valueOf(s.getDouble("x")))
					.put("locationY", String.valueOf(s.getDouble("y"))).put("qrCoder", s.getString("qr_code")));
		}
		default:
			throw new Fail(404, "接口不存在");
		}
	}

	/** Cart actions of updateShoppingCart/updateShoppingCar: 1 add, 2 delete one item, 3 clear all. */
	private JSONObject cart(Map<String, String> q) throws Fail, JSONException {
		Account a = user(q);
		int action = num(q, "action", 0);
		List<JSONObject> cart = list(mCarts, a.uid);
		if (action == 3) {
			cart.clear();
			return ok("购物车已清空");
		}
		JSONObject p = find("products", "id", need(q, "product_id"), "商品不存在");
		JSONObject sc = subClass(p, opt(q, "sub_type_index"));
		String index = String.valueOf(sc.getInt("type_index"));
		JSONObject item = null;
		for (JSONObject c : cart)
			if (c.getString("id").equals(p.getString("id")) && c.getString("sub_type_index").equals(index))
				item = c;
		if (action == 2) {
			if (item == null)
				throw new Fail(1006, "购物车中没有该商品");
			cart.remove(item);
			return ok("已从购物车删除");
		}
		if (action != 1)
			throw new Fail(1001, "操作类型不正确");
		int n = num(q, "number", 1);
		if (n < 1)
			throw new Fail(1001, "数量不正确");
		if (item == null) {
			JSONObject s = find("shops", "id", p.getString("shop_id"), "商铺不存在");
			item = sub(sc, "price", "buy_online", "sales", "reserve").put("id", p.getString("id")).put("name", p.getString("name"))
					.put("sub_type_index", index).put("sub_type_name", sc.getString("type_name")).put("number", 0)
					.put("img", p.getString("logo")).put("shop_id", s.getString("id")).put("shop_name", s.getString("name"));
			cart.add(0, item);
		}
		int number = item.getInt("number") + n;
		item.put("number", number).put("total_price", money(sc.getDouble("price") * number));
		return ok("已加入购物车");
	}

	private JSONObject edit(Map<String, String> q, String[] keys) throws Fail, JSONException {
		Account a = user(q);
		for (String k : keys) {
			String v = q.get(k);
			if (v == null)
				continue;
			for (String i : INT_FIELDS)
				if (i.equals(k) && !v.isEmpty() && !v.matches("-?\\d+"))
					throw new Fail(1001, "参数格式不正确：" + k);
			a.profile.put(k, v);
		}
		return ok("资料修改成功");
	}

	private JSONObject userInfo(Account a) throws JSONException {
		JSONObject info = new JSONObject().put("basic_info", fields(a, BASIC).put("uid", a.uid).put("mobile", a.mobile).put("level", level(a).getInt("level")))
				.put("auto_info", fields(a, AUTO)).put("work_family_info", fields(a, WORK)).put("real_info", fields(a, REAL));
		return new JSONObject().put("user_info", info).put("latest_activity", sub(items("activities").get(0), "type", "id", "title", "img_path"));
	}

	private static JSONObject fields(Account a, String[] keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, a.profile.containsKey(k) ? a.profile.get(k) : "");
		return o;
	}

	/** The VIP level entry whose experience range holds the account's experience. */
	private JSONObject level(Account a) throws JSONException {
		JSONObject lv = null;
		for (JSONObject l : items("vip_levels"))
			if (lv == null || l.getInt("min") <= a.experience)
				lv = l;
		return lv;
	}

	private int downloadable(JSONObject c, Account a) throws JSONException {
		int mine = 0;
		if (a != null)
			for (JSONObject d : list(mCoupons, a.uid))
				if (d.getString("discount_id").equals(c.getString("id")))
					mine++;
		return Math.max(0, Math.min(mCouponStock.get(c.getString("id")), c.getInt("per_user") - mine));
	}

	private JSONObject shopInfo(JSONObject s, Account a) throws JSONException {
		return sub(s, "id", "name", "operation", "address", "tel", "description").put("logo_path", s.getString("logo"))
				.put("img_array", pairs(s.getJSONArray("pictures"))).put("favorite", favorite(a, 1, s.getString("id")) != null ? 1 : 0);
	}

	private List<JSONObject> promotions(JSONObject shop) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : items("promotions"))
			if (p.getString("shop_id").equals(shop.getString("id")))
				l.add(sub(p, "description", "type", "title", "img_path").put("dst_id", p.getString("shop_id")));
		return l;
	}

	private List<JSONObject> trends(int type) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : items("trends"))
			if (type == 0 || t.getInt("type") == type)
				l.add(t);
		return l;
	}

	private JSONObject favorite(Account a, int type, String id) throws JSONException {
		if (a != null)
			for (JSONObject f : list(mFavorites, a.uid))
				if (f.getInt("type") == type && f.getString("id").equals(id))
					return f;
		return null;
	}

	/** The product's sub class of that type_index; an empty index picks the first. */
	private static JSONObject subClass(JSONObject p, String index) throws Fail, JSONException {
		for (JSONObject sc : list(p.getJSONArray("sub_class")))
			if (index.isEmpty() || index.equals(sc.getString("type_index")))
				return sc;
		throw new Fail(1006, "商品规格不存在");
	}

	private Account user(Map<String, String> q) throws Fail {
		String uid = q.get("uid");
		if (uid == null || uid.isEmpty())
			throw new Fail(1009, "请先登录");
		Account a = mAccounts.get(uid);
		if (a == null)
			throw new Fail(1002, "用户不存在，请重新登录");
		return a;
	}

	private Account optUser(Map<String, String> q) {
		return q.get("uid") != null ? mAccounts.get(q.get("uid")) : null;
	}

	private void checkCode(String mobile, Map<String, String> q) throws Fail {
		String code = mValidCodes.get(mobile);
		if (code == null || !code.equals(opt(q, "code").trim()))
			throw new Fail(1004, "验证码错误");
		mValidCodes.remove(mobile);
	}

	private static String mobile(Map<String, String> q) throws Fail {
		String m = need(q, "mobile").trim();
		if (!m.matches("1\\d{10}"))
			throw new Fail(1001, "手机号码格式不正确");
		return m;
	}

	private static String need(Map<String, String> q, String k) throws Fail {
		String v = q.get(k);
		if (v == null || v.trim().isEmpty())
			throw new Fail(1001, "缺少参数：" + k);
		return v;
	}

	private static String opt(Map<String, String> q, String k) {
		return q.get(k) != null ? q.get(k) : "";
	}

	private static int num(Map<String, String> q, String k, int def) throws Fail {
		String v = q.get(k);
		try {
			return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail(1001, "参数格式不正确：" + k);
		}
	}

	private JSONObject find(String array, String key, String value, String msg) throws Fail, JSONException {
		for (JSONObject o : items(array))
			if (o.getString(key).equals(value))
				return o;
		throw new Fail(1006, msg);
	}

	private List<JSONObject> items(String array) throws JSONException {
		return list(mData.getJSONArray(array));
	}

	/** A product's price in the lists: its lowest option's price. */
	private static double lowestPrice(JSONObject product) throws JSONException {
		double low = Double.MAX_VALUE;
		for (JSONObject sc : list(product.getJSONArray("sub_class")))
			low = Math.min(low, sc.getDouble("price"));
		return low;
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private static List<JSONObject> list(Map<String, List<JSONObject>> map, String uid) {
		List<JSONObject> l = map.get(uid);
		if (l == null)
			map.put(uid, l = new ArrayList<JSONObject>());
		return l;
	}

	/** One page (page from 1, page_size default 10) of the list, each element cut to the keys when given. */
	private static JSONArray page(List<JSONObject> all, Map<String, String> q, String... keys) throws Fail, JSONException {
		int page = Math.max(1, num(q, "page", 1)), size = num(q, "page_size", 10);
		if (size <= 0)
			size = 10;
		JSONArray out = new JSONArray();
		for (long i = (long) (page - 1) * size; i < all.size() && i < (long) page * size; i++)
			out.put(keys.length == 0 ? all.get((int) i) : sub(all.get((int) i), keys));
		return out;
	}

	private static JSONObject sub(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			r.put(k, o.get(k));
		return r;
	}

	private static JSONObject pair(String big, String small) throws JSONException {
		return new JSONObject().put("img_path1", big).put("img_path2", small);
	}

	private static JSONArray pairs(JSONArray pictures) throws JSONException {
		JSONArray r = new JSONArray();
		for (int i = 0; i < pictures.length(); i++)
			r.put(pair(pictures.getJSONArray(i).getString(0), pictures.getJSONArray(i).getString(1)));
		return r;
	}

	private static JSONObject wrap(String key, JSONObject o) throws JSONException {
		return new JSONObject().put(key, o);
	}

	private static JSONObject ok(String msg) throws JSONException {
		return wrap("succeed_response", new JSONObject().put("code", 0).put("msg", msg));
	}

	private static double money(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
