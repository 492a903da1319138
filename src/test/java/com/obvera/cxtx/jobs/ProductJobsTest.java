package com.obvera.cxtx.jobs;

import static com.obvera.cxtx.AppDriver.idle;
import static com.obvera.cxtx.AppDriver.server;
import static com.obvera.cxtx.AppDriver.texts;
import static com.obvera.cxtx.AppDriver.waitFor;
import static com.obvera.cxtx.AppDriver.cancelProgress;
import static com.obvera.cxtx.AppDriver.pull;
import static com.obvera.cxtx.AppDriver.holdServer;
import static com.obvera.cxtx.AppDriver.workers;
import static com.obvera.cxtx.AppDriver.workersDone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.client.android.CaptureActivity;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.CXTXFloorMap;
import com.obvera.cxtx.ui.phone.ClassProductListActivity;
import com.obvera.cxtx.ui.phone.FragmentCouponList;
import com.obvera.cxtx.ui.phone.FragmentGoodsList;
import com.obvera.cxtx.ui.phone.HomeActivity;
import com.obvera.cxtx.ui.phone.LoginActivity;
import com.obvera.cxtx.ui.phone.MallLookCouponActivity;
import com.obvera.cxtx.ui.phone.ProductDetailActivity;
import com.obvera.cxtx.ui.phone.ShopHomeActivity;
import com.obvera.cxtx.ui.phone.ShoppingActivity;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.widget.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11, jobs 6-9: product categories and search, product detail, mall coupons, floor map. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
	private static final String MOBILE = "13800000013";

	/**
	 * Holds the pictures the scanner reads. They are removed after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Before
	public void reset() {
		// Each test starts from fresh server data and a logged-out user.
		server().reset();
		CXTXServer.getInstance().loginOut();
	}

	@Test
	public void job6CategoriesProductsPageByPageAndSearch() throws Exception {
		// class 2 gets nine more tyres: eleven in all, ten on page 1
		JSONArray products = server().mData.getJSONArray("products");
		// Each copy is made through the JSON text, so it is a separate object. The ids run from
		// "290" to "298".
		for (int i = 0; i < 9; i++)
			products.put(new JSONObject(products.getJSONObject(3).toString()).put("id", "29" + i).put("name", "雪地胎" + i));
		HomeActivity home = AppDriver.startApp();
		ListView classes = (ListView) mallEntry(home, R.id.choose_goods_item).findViewById(R.id.listview);
		waitFor(() -> rows(classes) == 4);
		assertTrue(texts(classes).contains("轮胎轮毂"));
		// Position 1 is the category checked below by its title.
		classes.performItemClick(null, 1, 1);
		idle();
		Activity list = home.getLocalActivityManager().getCurrentActivity();
		assertEquals("轮胎轮毂", text(list, R.id.title_text));
		ListView goods = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> rows(goods) == 10);
		// Position 10 is the footer that follows the ten rows of page 1.
		View more = ((HeaderViewListAdapter) goods.getAdapter()).getView(10, null, goods);
		assertEquals("查看更多", text(more, R.id.ref));
		more.performClick();
		// The footer goes away once all eleven products are in, as no further page remains.
		waitFor(() -> rows(goods) == 11 && goods.getFooterViewsCount() == 0);
		// an empty keyword is ignored; a keyword lists the products whose names hold it
		((EditText) list.findViewById(R.id.search_edit)).setText("  ");
		list.findViewById(R.id.search_btn).performClick();
		idle();
		// The blank keyword leaves all eleven rows in place.
		assertEquals(11, rows(goods));
		((EditText) list.findViewById(R.id.search_edit)).setText("导航");
		list.findViewById(R.id.search_btn).performClick();
		waitFor(() -> rows(goods) == 1);
		assertTrue(texts(goods).contains("车载导航仪"));
		goods.performItemClick(null, 0, 0);
		// The list runs inside the home group, so the start is recorded on the home activity.
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2009", detail.getStringExtra("id"));
	}

	/** A search started while "more" is loading: each page is put in as its own load asked, on the main thread. */
	@Test
	public void aSearchDuringLoadMoreKeepsTheMorePage() throws Exception {
		JSONArray products = server().mData.getJSONArray("products");
		for (int i = 0; i < 9; i++)
			products.put(new JSONObject(products.getJSONObject(3).toString()).put("id", "29" + i).put("name", "雪地胎" + i));
		Activity list = Robolectric.buildActivity(ClassProductListActivity.class, new Intent().putExtra("type", "2")).setup().get();
		ListView goods = (ListView) list.findViewById(R.id.listview);
		// Waiting for the first page's worker to end as well means the only worker found after the
		// tap is the one loading page 2.
		waitFor(() -> rows(goods) == 10 && workers(FragmentGoodsList.class).isEmpty());
		CountDownLatch release = holdServer();
		((HeaderViewListAdapter) goods.getAdapter()).getView(10, null, goods).performClick(); // page 2 is asked for
		// Index 0 is the page 2 load, as no other product list worker is alive at this point.
		Thread more = workers(FragmentGoodsList.class).get(0);
		// Waits until the "more" worker is inside the HTTP client. Page 2's request is then under
		// way and held, and only after that is the search started.
		waitFor(() -> Arrays.toString(more.getStackTrace()).contains("CXTXHttpClient"));
		// The assertions inside this block run while the lock is held, so the search's request
		// cannot have started. Whatever the list shows here comes from page 2 alone.
		synchronized (CXTXServer.class) { // the search's request starts only after page 2 is in
			((EditText) list.findViewById(R.id.search_edit)).setText("导航");
			list.findViewById(R.id.search_btn).performClick();
			release.countDown();
			more.join(10000);
			assertEquals(10, rows(goods)); // the list view's list is not changed behind it
			idle();
			assertEquals(11, rows(goods)); // page 2 appended, as "more" asked, though a search has started since
		}
		waitFor(() -> rows(goods) == 1);
		assertTrue(texts(goods).contains("车载导航仪"));
	}

	/** The user cancels the first load of a product and of a coupon list; a pull then still refreshes each. */
	@Test
	public void aRefreshAfterACancelledFirstLoad() throws Exception {
		CountDownLatch release = holdServer();
		Activity list = Robolectric.buildActivity(ClassProductListActivity.class, new Intent().putExtra("type", "2")).setup().get();
		// The progress is cancelled while the server is held, so the first load's answer arrives
		// only after the cancel.
		cancelProgress();
		release.countDown();
		// All list workers have ended and their posted results have run, so the -1 below is final,
		// not early.
		workersDone(FragmentGoodsList.class);
		idle();
		ListView goods = (ListView) list.findViewById(R.id.listview);
		// No adapter was ever set because the cancelled load's result was thrown away.
		assertEquals(-1, rows(goods)); // the cancelled load is dropped
		pull(list.findViewById(R.id.shop_pull_layout));
		waitFor(() -> rows(goods) == 2);

		release = holdServer();
		Activity look = Robolectric.buildActivity(MallLookCouponActivity.class).setup().get();
		cancelProgress();
		release.countDown();
		workersDone(FragmentCouponList.class);
		idle();
		ListView coupons = (ListView) look.findViewById(R.id.listview);
		assertEquals(-1, rows(coupons));
		pull(look.findViewById(R.id.shop_pull_layout));
		waitFor(() -> rows(coupons) == 5);
	}

	@Test
	public void job7ProductDetailCartFavouriteShareBuy() throws Exception {
		server().addAccount(MOBILE, "secret1");
		String uid = server().account(MOBILE).uid;
		// The share further on sends a picture file that must not be empty, so storage is marked
		// mounted before the detail opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "cxtx").mkdirs(); // the app's picture folder on the card
		// opened from its category's list, once the list has loaded its picture
		Activity list = Robolectric.buildActivity(ClassProductListActivity.class, new Intent().putExtra("type", "1")).setup().get();
		ListView goods = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> rows(goods) == 4
				&& ImageLoader.mInstance.getBitmap("http://app.shop-host.example:8080/cxtx/img/prod_2.png") != null);
		goods.performItemClick(null, 1, 1);
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> text(detail, R.id.name).equals("真皮座套"));
		assertEquals("分类：经典黑，米白色", text(detail, R.id.sub_class_description));
		assertEquals("价格：¥880.0", text(detail, R.id.price));
		assertEquals("头层牛皮，四季通用，按车型定制。", text(detail, R.id.introducation));
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
		// the cart asks a logged-out user to log in first; after the login a second tap adds
		detail.findViewById(R.id.shopping_car).performClick();
		login(detail);
		// The first tap only asked for the login, so the cart is still empty.
		assertTrue(server().mCarts.get(uid) == null);
		detail.findViewById(R.id.sub_class_layout).performClick();
		// Picks the second sub-class, 米白色, which changes the price from 880.0 to 920.0.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("价格：¥920.0", text(detail, R.id.price));
		detail.findViewById(R.id.shopping_car).performClick();
		waitFor(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("米白色", server().mCarts.get(uid).get(0).getString("sub_type_name"));
		detail.findViewById(R.id.favorite_btn).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2002", server().mFavorites.get(uid).get(0).getString("id"));
		detail.findViewById(R.id.favorite_btn).performClick(); // a second tap takes it back
		waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server().mFavorites.get(uid).size());
		// Points are read before the share, so the 10-point reward can be checked on its own.
		int points = server().account(MOBILE).points;
		detail.findViewById(R.id.share_btn).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在车服商城发现了一件好商品，真皮座套，快来看看吧！", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		waitFor(() -> server().account(MOBILE).points == points + 10);
		detail.findViewById(R.id.buy_btn).performClick();
		Intent buy = shadowOf(detail).getNextStartedActivity();
		Activity shopping = Robolectric.buildActivity(ShoppingActivity.class, buy).setup().get();
		assertEquals("真皮座套", text(shopping, R.id.product_name));
		assertEquals("分类：米白色", text(shopping, R.id.color));
		assertEquals("价格：¥920.0", text(shopping, R.id.price));
	}

	/** A logged-out buyer is sent to log in, and nothing is submitted until a later tap. */
	@Test
	public void buyWhileLoggedOutAsksForLoginFirst() throws Exception {
		server().addAccount(MOBILE, "secret1");
		String uid = server().account(MOBILE).uid;
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent().putExtra("id", "2002")).setup().get();
		waitFor(() -> text(detail, R.id.name).equals("真皮座套"));
		detail.findViewById(R.id.buy_btn).performClick();
		Activity shopping = Robolectric.buildActivity(ShoppingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		shopping.findViewById(R.id.confirm_buy).performClick();
		Intent intent = shadowOf(shopping).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		idle();
		// Idling first lets any answer from the server show as a toast. A null toast means no
		// order was sent.
		assertEquals(null, ShadowToast.getTextOfLatestToast()); // no order went out to be refused
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_number_et)).setText(MOBILE);
		((EditText) login.findViewById(R.id.login_pwd_et)).setText("secret1");
		login.findViewById(R.id.login_login_btn).performClick();
		waitFor(login::isFinishing);
		shopping.findViewById(R.id.confirm_buy).performClick();
		waitFor(() -> server().mOrders.get(uid) != null);
		assertEquals(1, server().mOrders.get(uid).size());
		// No sub-class was picked on this screen, so the order carries the first one.
		assertEquals("经典黑", server().mOrders.get(uid).get(0).getString("sub_class_name"));
	}

	@Test
	public void job8MallCouponsFilterAndDownload() throws Exception {
		server().addAccount(MOBILE, "secret1");
		String uid = server().account(MOBILE).uid;
		HomeActivity home = AppDriver.startApp();
		Activity look = mallEntry(home, R.id.see_coupon_item);
		ListView coupons = (ListView) look.findViewById(R.id.listview);
		waitFor(() -> rows(coupons) == 5);
		// the filter pop-up: 全部 / 折扣 / 抵用 / 特价 (types 0..3)
		assertEquals("[2, 1, 2, 5]", "[" + filter(look, coupons, 2) + ", " + filter(look, coupons, 3) + ", "
				+ filter(look, coupons, 1) + ", " + filter(look, coupons, 0) + "]");
		// a logged-out user is sent to log in first; the login reloads the list
		coupons.performItemClick(null, 2, 2);
		login(look);
		// The reloaded list shows the row again once the login has finished.
		waitFor(() -> texts(coupons).contains("轮胎特价550元/条"));
		coupons.performItemClick(null, 2, 2);
		AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
		// A stock of 2 gives the choices 1张 and 2张.
		assertEquals(2, count.getListView().getAdapter().getCount()); // stock 2
		assertEquals("2张", count.getListView().getAdapter().getItem(1));
		// Picks 2张, so two coupons reach the account.
		count.getListView().performItemClick(null, 1, 1);
		waitFor(() -> "优惠券下载成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server().mCoupons.get(uid).size());
		assertEquals("3003", server().mCoupons.get(uid).get(0).getString("discount_id"));
		// the member centre's coupon list shows them
		home.findViewById(R.id.member_center_layout).performClick();
		idle();
		home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.member_activity_id_coupon).performClick();
		idle();
		View mine = home.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		waitFor(() -> texts(mine).contains("3003-00001"));
		assertTrue(texts(mine).contains("轮胎特价550元/条"));
	}

	/** Picks an entry of the coupon filter pop-up; answers the rows then shown. */
	private static int filter(Activity look, ListView coupons, int item) {
		look.findViewById(R.id.icon_filter).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) pop.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		// Picking an entry also closes the pop-up.
		assertTrue(!pop.isShowing());
		return rows(coupons);
	}

	/** A rotation recreates the coupon and product list screens: one list each, of the same items, and filter and search act on it. */
	@Test
	public void recreatedCouponAndProductListsKeepOneList() throws Exception {
		ActivityController<MallLookCouponActivity> c = Robolectric.buildActivity(MallLookCouponActivity.class).setup();
		waitFor(() -> rows((ListView) c.get().findViewById(R.id.listview)) == 5);
		Activity look = c.recreate().get();
		ListView coupons = (ListView) look.findViewById(R.id.listview);
		waitFor(() -> rows(coupons) == 5);
		// A single child shows that the recreated screen did not add a second list fragment on top
		// of the first.
		assertEquals(1, ((ViewGroup) look.findViewById(R.id.fragemnt_container)).getChildCount());
		assertEquals(1, filter(look, coupons, 3));

		ActivityController<ClassProductListActivity> p = Robolectric.buildActivity(ClassProductListActivity.class,
				new Intent().putExtra("type", "2")).setup();
		waitFor(() -> rows((ListView) p.get().findViewById(R.id.listview)) == 2);
		Activity list = p.recreate().get();
		ListView goods = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> rows(goods) == 2);
		assertEquals(1, ((ViewGroup) list.findViewById(R.id.fragemnt_container)).getChildCount());
		((EditText) list.findViewById(R.id.search_edit)).setText("轮毂");
		list.findViewById(R.id.search_btn).performClick();
		waitFor(() -> rows(goods) == 1);
	}

	/** The user leaves the coupon list while a coupon download is under way: its end still tells of it. */
	@Test
	public void aCouponDownloadEndingAfterTheUserLeft() throws Exception {
		server().addAccount(MOBILE, "secret1");
		// Logs in directly, with the password hashed as the login screen does, so no login screen
		// comes up.
		CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("secret1"));
		ActivityController<MallLookCouponActivity> c = Robolectric.buildActivity(MallLookCouponActivity.class).setup();
		ListView coupons = (ListView) c.get().findViewById(R.id.listview);
		waitFor(() -> rows(coupons) == 5);
		coupons.performItemClick(null, 0, 0);
		CountDownLatch release = holdServer();
		// The first choice, one coupon.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // 1张
		// Runs the main looper once so the download is started before the screen is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy(); // the user leaves while the download is under way
		// The server answers only after the activity is gone.
		release.countDown();
		waitFor(() -> "优惠券下载成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server().mCoupons.get(server().account(MOBILE).uid).size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void job9FloorMapSwitchZoomNearbyShopsScan() throws Exception {
		HomeActivity home = AppDriver.startApp();
		home.findViewById(R.id.mall_layout).performClick();
		idle();
		home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.icon_map).performClick();
		CXTXFloorMap map = Robolectric.buildActivity(CXTXFloorMap.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		ImageViewTouch view = (ImageViewTouch) map.findViewById(R.id.floor_map);
		// the map's stores are read with each one's last pair
		assertEquals("0871-63100001", com.obvera.cxtx.unit.ShopInMap.getInstance().getList().get(0).telephone);
		// floor 2 from the pop-up menu
		map.findViewById(R.id.floor_indicator).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.listview)).performItemClick(null, 1, 1);
		assertEquals("2F", text(map, R.id.floor_indicator));
		assertEquals("正在切换楼层地图", ShadowToast.getTextOfLatestToast());
		// a double tap zooms in, a second one back out
		float[] at = shown(view, 100, 150);
		tap(map, at[0], at[1]);
		tap(map, at[0], at[1]);
		// Two taps make a double tap, which zooms to this scale. The next two taps return it to 1.
		assertEquals(5.6F, view.getScale(), 0.01F);
		tap(map, at[0], at[1]);
		tap(map, at[0], at[1]);
		assertEquals(1F, view.getScale(), 0.01F);
		// Waits past the double-tap timeout so the next press is not taken as part of another
		// double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// a long press at map point (30,330): shop 1003 at (100,150) is 193 px away, 1004 at (230,360) 202 px
		at = shown(view, 30, 330);
		long down = SystemClock.uptimeMillis();
		touch(map, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// Holding for 800 ms runs past the long-press timeout before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(map, down, MotionEvent.ACTION_UP, at[0], at[1]);
		waitFor(() -> shops(view).size() > 0);
		assertEquals("[1003]", shops(view).toString());
		// a tap on the drawn shop's label opens the shop's home
		at = shown(view, 100, 145);
		tap(map, at[0], at[1]);
		// A single tap is only confirmed once the double-tap timeout has passed without a second
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent shop = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopHomeActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1003", shop.getStringExtra("id"));
		assertEquals("车品汇精品店", shop.getStringExtra("name"));
		// scanning shop 1005's code puts "my position" on its floor; an unknown code gives the server's message
		scan(map, "61005");
		// Both the floor switch and the marker for "my position" come in asynchronously, so the
		// test waits for both.
		waitFor(() -> text(map, R.id.floor_indicator).equals("3F") && ReflectionHelpers.getField(view, "mMyPosition") != null);
		assertEquals(new PointF(160, 200), ReflectionHelpers.getField(view, "mMyPosition"));
		scan(map, "69999");
		waitFor(() -> "未找到该二维码对应的商铺".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A double tap and a pinch zoom where the fingers are on the map, which lies below the title bar. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void floorMapZoomsWhereTheFingersAre() {
		CXTXFloorMap map = Robolectric.buildActivity(CXTXFloorMap.class).setup().get();
		idle();
		ImageViewTouch view = (ImageViewTouch) map.findViewById(R.id.floor_map);
		float[] at = shown(view, 100, 150);
		tap(map, at[0], at[1]);
		tap(map, at[0], at[1]);
		float[] p = { 100, 150 };
		view.getImageMatrix().mapPoints(p); // the tapped point is brought to the middle of the map
		assertEquals(view.getWidth() / 2F, p[0], 1F);
		assertEquals(view.getHeight() / 2F, p[1], 1F);
		tap(map, at[0], at[1]);
		tap(map, at[0], at[1]);
		assertEquals(1F, view.getScale(), 0.01F);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// two fingers 40 px apart around the point, spread to 80 px: it stays between them
		at = shown(view, 100, 150);
		pinch(map, at[0], at[1]);
		// Spreading the fingers from 40 px to 80 px apart doubles the scale.
		assertEquals(2F, view.getScale(), 0.01F);
		float[] now = shown(view, 100, 150);
		// The pinched point stays within 1 px of where it was on screen.
		assertEquals(at[0], now[0], 1F);
		assertEquals(at[1], now[1], 1F);
	}

	/** Two fingers at (x - 20, y) and (x + 20, y) that move to x - 40 and x + 40; the first is still down at the end. */
	private static void pinch(Activity a, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(a, down, MotionEvent.ACTION_DOWN, props, x - 20, y);
		fingers(a, down, MotionEvent.ACTION_POINTER_DOWN | second, props, x - 20, y, x + 20, y);
		fingers(a, down, MotionEvent.ACTION_MOVE, props, x - 40, y, x + 40, y);
		fingers(a, down, MotionEvent.ACTION_POINTER_UP | second, props, x - 40, y, x + 40, y);
	}

	private static void fingers(Activity a, long down, int action, MotionEvent.PointerProperties[] props, float... xy) {
		// xy holds x, y pairs, one pair per pointer. A trailing odd value is ignored.
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The obtain arguments are pointer count, properties and coordinates, then meta state and
		// button state 0, x and y precision 1, and device id, edge flags, source and flags all 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, coords.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Rules the jobs rest on: the system search's entry, a coupon whose downloads are used up, an unknown product. */
	@Test
	public void searchEntryUsedUpCouponUnknownProduct() throws Exception {
		// the search dialog of the category screen hands its query to the product list on its own
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "轮胎");
		Activity found = Robolectric.buildActivity(ClassProductListActivity.class, search).setup().get();
		assertEquals("搜索商品", text(found, R.id.title_text));
		ListView goods = (ListView) found.findViewById(R.id.listview);
		waitFor(() -> rows(goods) == 1);
		assertTrue(texts(goods).contains("米其林轮胎 205/55R16"));
		found.findViewById(R.id.back_btn).performClick();
		assertTrue(found.isFinishing());
		// coupon 3004 allows one per user: once taken, the list offers no count
		server().addAccount(MOBILE, "secret1");
		CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("secret1"));
		// The one allowed download of 3004 is used up before the list loads, so its row already
		// shows the coupon as taken.
		CXTXServer.getInstance().updateCouponStatus("3004", 1, server().account(MOBILE).uid);
		Activity look = Robolectric.buildActivity(MallLookCouponActivity.class).setup().get();
		ListView coupons = (ListView) look.findViewById(R.id.listview);
		waitFor(() -> rows(coupons) == 5);
		// Row 3 is coupon 3004.
		coupons.performItemClick(null, 3, 3);
		assertEquals("优惠券已下载完", ShadowToast.getTextOfLatestToast());
		// a product the server doesn't know
		Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("id", "2999")).setup();
		waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The scanner (the camera stand-in reads a picture of the code) and its answer back to the map. */
	private void scan(Activity map, String code) throws Exception {
		map.findViewById(R.id.open_scanner).performClick();
		Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
		// A 200 by 200 QR code holding the given text, drawn below in black and white.
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		File file = mTmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect and the code's pixels are kept
			// exactly.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The scanner reads this property while it is set up. It is cleared right after, so it
		// serves only this scan.
		System.setProperty(CaptureActivity.PICTURE_PROPERTY, file.getPath());
		Activity camera = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Clearing it keeps a later scan from reading a picture left from this one.
		System.clearProperty(CaptureActivity.PICTURE_PROPERTY);
		// Gives the map the scanner's result as if the scanner had finished.
		shadowOf(map).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	/** Where image point (x, y) of the map shows, in the window. */
	private static float[] shown(ImageViewTouch view, float x, float y) {
		float[] p = { x, y };
		view.getImageMatrix().mapPoints(p);
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		// Touch events are dispatched to the activity in window coordinates. The view's offset,
		// such as the title bar above the map, is added to the point the image matrix gives.
		return new float[] { p[0] + loc[0], p[1] + loc[1] };
	}

	private static void tap(Activity a, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(a, down, MotionEvent.ACTION_DOWN, x, y);
		touch(a, down, MotionEvent.ACTION_UP, x, y);
		// 50 ms keeps two taps in a row inside the double-tap window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void touch(Activity a, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	@SuppressWarnings("unchecked")
	private static List<String> shops(ImageViewTouch view) {
		List<String> ids = new ArrayList<String>();
		for (Object s : (List<Object>) ReflectionHelpers.getField(view, "mShops"))
			ids.add((String) ReflectionHelpers.getField(s, "id"));
		return ids;
	}

	/** Logs in on the login screen that the activity asked for, and hands it the result. */
	private static void login(Activity from) {
		// The activity asked for the login with a result, so the result is handed back to it here.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_number_et)).setText(MOBILE);
		((EditText) login.findViewById(R.id.login_pwd_et)).setText("secret1");
		login.findViewById(R.id.login_login_btn).performClick();
		waitFor(login::isFinishing);
		// No data comes with the result, only the login screen's result code.
		shadowOf(from).receiveResult(intent, shadowOf(login).getResultCode(), null);
	}

	/** The mall tab's entry (choose_goods_item etc.) opens a screen inside the home group. */
	private static Activity mallEntry(HomeActivity home, int item) {
		home.findViewById(R.id.mall_layout).performClick();
		idle();
		home.getLocalActivityManager().getCurrentActivity().findViewById(item).performClick();
		idle();
		return home.getLocalActivityManager().getCurrentActivity();
	}

	private static int rows(ListView l) {
		// -1 means no adapter has been set yet, so nothing has loaded. The "查看更多" footer and any
		// header are not counted, so with ten products and the footer this answers 10.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getFooterViewsCount() - l.getHeaderViewsCount();
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		// Throws if the view is not a TextView.
		return ((TextView) v).getText().toString();
	}
}
