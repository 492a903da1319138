/*
 * Exercises CXTXServer's client calls against a local BackendServer: register and login, a raw
 * form post, cart, favourites and orders, then shop paging, floor-map lookups and QR-code lookups.
 * Before each test, setUp starts the backend, clears its data and logs the client out. This
 * matters because mServer is a process-wide singleton whose logged-in user would otherwise carry
 * over between tests. assertError is how failures are checked: a call must throw CXTXNetException
 * carrying exactly the backend's error text.
 */
package com.obvera.cxtx.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.unit.FloorShopInfo;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.Shop;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.util.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CXTXServer against the backend replacement (issue 3). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CXTXServerTest {
	private static final String MOBILE = "13800138000";
	private BackendServer mBackend;
	/**
	 * getInstance hands back the shared client. Its current user outlives a single test, which is
	 * why setUp calls loginOut.
	 */
	private CXTXServer mServer = CXTXServer.getInstance();

	@Before
	public void setUp() {
		mBackend = BackendServer.start();
		// Clearing earlier accounts, carts and orders keeps counts such as the two-item cart and
		// the single order exact.
		mBackend.reset();
		// Without this, getCurrentUser could still hold a user from a previous test, and the
		// assertNull in the register test would fail.
		mServer.loginOut();
	}

	private interface Call { void run() throws Exception; }

	/**
	 * The test passes only on a CXTXNetException whose message equals msg. Any other exception
	 * type propagates and fails the test.
	 */
	private static void assertError(String msg, Call call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// returns normally fails the test.
			fail("expected " + msg);
		} catch (CXTXNetException e) {
			assertEquals(msg, e.getMessage());
		}
	}

	private String login() throws Exception {
		mBackend.addAccount(MOBILE, "abc123");
		// Login sends the MD5 of the same plain password given to addAccount and returns the uid
		// from basic_info.
		return mServer.userLogin(MOBILE, 1, new MD5().getMD5ofStr("abc123")).basic_info.uid;
	}

	@Test
	public void registerWithSmsCodeThenLogin() throws Exception {
		// The backend issues an SMS code here, and smsCode reads it back so the test can register
		// with a valid code.
		mServer.getAuthCode(MOBILE);
		// A wrong code is rejected first, so the later successful register proves the real code is
		// what is checked.
		assertError("验证码错误", () -> mServer.userRegister(MOBILE, "x", "abc123"));
		String uid = mServer.userRegister(MOBILE, mBackend.smsCode(MOBILE), "abc123").uid;
		assertError("密码错误", () -> mServer.userLogin(MOBILE, 1, new MD5().getMD5ofStr("abc124")));
		assertError("该手机号尚未注册", () -> mServer.userLogin("13900000000", 1, new MD5().getMD5ofStr("abc123")));
		// Both failed logins must leave no current user behind.
		assertNull(mServer.getCurrentUser());
		mServer.userLogin(MOBILE, 1, new MD5().getMD5ofStr("abc123"));
		assertEquals(uid, mServer.getCurrentUser().basic_info.uid);
		assertEquals(MOBILE, mServer.getCurrentUser().basic_info.mobile);
	}

	@Test
	public void javaPostSendsAnEncodedForm() throws Exception {
		String uid = login();
		// javaPost goes straight to SERVER_URL plus the method name, bypassing CXTXServer. The
		// nick holds a space, &, = and +, which must be form-encoded; otherwise "A&B=1+2" would
		// split into extra fields or + would decode as a space, and the read-back below would
		// differ.
		Response res = new CXTXHttpClient().javaPost(com.obvera.cxtx.util.Config.SERVER_URL + "updateBasicInfoById",
				new NameValuePair[] { new BasicNameValuePair("uid", uid), new BasicNameValuePair("nick", "车友 A&B=1+2") });
		res.checkError();
		assertEquals("车友 A&B=1+2", mServer.getUserDetailInfo(uid).basic_info.nick);
	}

	@Test
	public void cartFavouritesAndOrders() throws Exception {
		String uid = login();
		mServer.updateShoppingCart("2001", 1, "高清行车记录仪", 2, "夜视版", 459.0, 1, 459.0, "img/prod_1.png", uid);
		mServer.updateShoppingCart("2006", 1, "精致洗车", 1, "轿车", 40.0, 1, 40.0, "img/prod_6.png", uid);
		List<ShoppingCarItem> cart = mServer.downShoppingCarList(uid, 1, 10);
		assertEquals(2, cart.size());
		// The cart lists newest first: 2001 was added first, so it sits at index 1 and 2006 at
		// index 0.
		ShoppingCarItem item = cart.get(1);
		assertEquals("2001", item.id);
		assertEquals("2", item.sub_type_index);
		// Action 2 is applied to item 2001; afterwards 2006 is still first.
		mServer.updateShoppingCar(uid, item.id, 2, item.name, item.sub_type_index, item.sub_type_name, item.price, item.number, item.total_price, item.img);
		assertEquals("2006", mServer.downShoppingCarList(uid, 1, 10).get(0).id);
		// Action 3 with null fields empties the cart. An empty cart is then reported as an error
		// rather than as an empty list.
		mServer.updateShoppingCar(uid, null, 3, null, null, null, 0.0, 0, 0.0, null);
		assertError("购物车为空", () -> mServer.downShoppingCarList(uid, 1, 10));

		// A null uid is accepted both when adding and when listing. The second argument keeps type
		// 1 (shop 1001) and type 2 (2003) in separate lists, and a third argument of 1 adds while
		// 2 removes.
		mServer.favorite("1001", 1, 1, null);
		mServer.favorite("2003", 2, 1, uid);
		assertEquals("1001", mServer.GetMyFavoriteList(1, 1, 10, null).get(0).id);
		mServer.favorite("1001", 1, 2, uid);
		assertTrue(mServer.GetMyFavoriteList(1, 1, 10, uid).isEmpty());
		assertEquals("2003", mServer.GetMyFavoriteList(2, 1, 10, uid).get(0).id);

		// submitOrder takes no uid, yet downOrderList(uid) finds the order, so it is filed under
		// the logged-in user. The total is 60.0 × 2 = 120.0.
		String orderId = mServer.submitOrder("2006", "精致洗车", "2", "SUV", 60.0, 2, 120.0).order_id;
		List<OrderItem> orders = mServer.downOrderList(uid, 1, 10);
		assertEquals(1, orders.size());
		assertEquals(orderId, orders.get(0).order_id);
		assertEquals("SUV", orders.get(0).sub_class_name);
		assertEquals(2, orders.get(0).count);
		assertEquals(orderId, mServer.getOrderDetail(uid, orderId).order_info.order_id);
	}

	@Test
	public void shopsFloorMapAndQrCode() throws Exception {
		// With category 0, an empty keyword and pages of 5, page 1 gives 1001–1005 and page 2 the
		// remaining 1006–1008.
		List<String> ids = new ArrayList<String>();
		for (Shop s : mServer.downShopList(0, "", 1, 5))
			ids.add(s.id);
		for (Shop s : mServer.downShopList(0, "", 2, 5))
			ids.add(s.id);
		assertEquals("[1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008]", ids.toString());
		// The keyword filter leaves only shop 1004.
		List<Shop> found = mServer.downShopList(0, "轮胎", 1, 10);
		assertEquals(1, found.size());
		assertEquals("1004", found.get(0).id);

		// The order of the two results is part of the contract. The same call with the point moved
		// to (80,120) returns a single shop.
		List<FloorShopInfo> near = mServer.downFloorShopList(1, 190, 260, 200, 1, 200, 320, 480);
		assertEquals(2, near.size());
		assertEquals("1002", near.get(0).shopId);
		assertEquals("1001", near.get(1).shopId);
		assertEquals(1, mServer.downFloorShopList(1, 80, 120, 200, 1, 200, 320, 480).size());

		// The QR lookup's floor feeds straight into downFloorShopList, which must then return shop
		// 1004 first. An unknown code raises an error rather than returning null.
		assertEquals("1004", mServer.downFloorShopList(mServer.getBrcodeShop("61004").floor, 230, 360, 1, 1, 200, 320, 480).get(0).shopId);
		assertError("未找到该二维码对应的商铺", () -> mServer.getBrcodeShop("99999"));
	}
}
