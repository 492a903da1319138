/*
 * Walks the mall screens from the app's start: the trends pager, the store guide's floors and
 * their paged shop lists, shop search and its suggestions, the shop home with its segments, and a
 * product detail. Data comes from the BackendServer, which server() resets and whose JSON the
 * tests extend before opening a screen. Screens inside HomeActivity's group are reached through
 * mHome's LocalActivityManager; screens they start are built by Robolectric from the recorded
 * intent. Cancelled-load tests hold the server with a latch, cancel the progress, then release it.
 * They wait for the workers before checking that the view holds nothing from that load.
 */
package com.obvera.cxtx.jobs;

import static com.obvera.cxtx.AppDriver.cancelProgress;
import static com.obvera.cxtx.AppDriver.pull;
import static com.obvera.cxtx.AppDriver.holdServer;
import static com.obvera.cxtx.AppDriver.workers;
import static com.obvera.cxtx.AppDriver.workersDone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.*;
import com.obvera.cxtx.unit.Shop;
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.widget.SegementBar;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11, jobs 1-5: mall tab, store guide, shop search, shop home, goods of a shop; from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest {
	/**
	 * Set by mall(); child() and started() read it, so they need mall() to have run first.
	 */
	private HomeActivity mHome;

	private static BackendServer server() {
		BackendServer s = AppDriver.server();
		// Resets the shared backend data and logs out, so each test's additions and logins start
		// from the same base.
		s.reset();
		CXTXServer.getInstance().loginOut();
		return s;
	}

	private CXTXMallActivity mall() {
		mHome = AppDriver.startApp();
		mHome.findViewById(R.id.mall_layout).performClick();
		return (CXTXMallActivity) child();
	}

	private Activity child() {
		return mHome.getLocalActivityManager().getCurrentActivity();
	}

	/** What a screen inside the home screen's group started (recorded on it or on the group). */
	private Intent started(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// A screen inside HomeActivity's ActivityGroup may record its start on the group instead
		// of on itself, so the group is checked when the screen has nothing recorded.
		return i != null ? i : shadowOf(mHome).getNextStartedActivity();
	}

	/** Mall tab → store guide, its floors loaded. */
	private ListView guide() {
		mall().findViewById(R.id.choose_store_item).performClick();
		ListView floors = list(child());
		// The floors arrive from the server, so this waits until the list has laid out at least
		// one row.
		AppDriver.waitFor(() -> floors.getChildCount() > 0);
		return floors;
	}

	/** Taps that floor of the store guide (scrolled to it) and returns the floor's shop list, first page loaded. */
	private ShopListActivity floor(ListView floors, int row) {
		// Selecting the row first scrolls it into view. A row's child index is its position minus
		// the first visible position; for row 4 with row 2 the first one visible, that is child 2.
		floors.setSelection(row);
		AppDriver.idle();
		floors.performItemClick(floors.getChildAt(row - floors.getFirstVisiblePosition()), row, row);
		ShopListActivity shops = (ShopListActivity) child();
		AppDriver.waitFor(() -> list(shops).getChildCount() > 0);
		return shops;
	}

	/** Taps the shop of that row and opens the shop home it starts. */
	private ShopHomeActivity shop(ShopListActivity shops, int row) {
		ListView l = list(shops);
		l.performItemClick(l.getChildAt(row - l.getFirstVisiblePosition()), row, row);
		// The shop home is started from the list rather than opened as a tab, so it is built from
		// the popped intent. The shop name is filled once the server answers.
		ShopHomeActivity h = Robolectric.buildActivity(ShopHomeActivity.class, started(shops)).setup().get();
		AppDriver.waitFor(() -> text(h, R.id.shop_name).length() > 0);
		return h;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int drawn(View v) {
		// Reports which drawable resource the image was created from; the point and favourite
		// icons are compared this way.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private static JSONObject shop(String id, int floor, String name) throws Exception {
		// The phone number and address are derived from the id and floor: id 5903 on floor 5 gives
		// 5F 5903 and 0871-63305903. Each picture pair is a big image followed by a small one.
		return new JSONObject().put("id", id).put("floor", floor).put("name", name).put("address", floor + "F " + id)
				.put("tel", "0871-6330" + id).put("operation", "测试").put("description", name + "的介绍").put("logo", "img/shop_1.png")
				.put("pictures", new JSONArray().put(new JSONArray().put("img/shop_1_big.png").put("img/shop_1.png")));
	}

	@Test
	public void job1_trendsPagerRollsAndOpensTheTrendDetail() throws Exception {
		server().mData.getJSONArray("trends").put(new JSONObject().put("type", 4).put("trend_id", "5901").put("title", "我的车展测试")
				.put("img_path", "img/trend_4.png").put("img_big", "img/trend_4_big.png").put("update_time", "2024-07-01")
				.put("content", "测试内容"));
		CXTXMallActivity m = mall();
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		AppDriver.waitFor(() -> pager.getAdapter() != null);
		assertEquals(5, pager.getAdapter().getCount()); // the four type-4 trends of the data and mine
		ViewGroup points = (ViewGroup) m.findViewById(R.id.rolling_View);
		assertEquals(5, points.getChildCount());
		// Without animation, the page is current as soon as the call returns.
		pager.setCurrentItem(4, false); // a swipe to the last page
		AppDriver.idle();
		// Only the current page's point is red, so on page 4 point 4 is red and point 0 is white.
		assertEquals(R.drawable.red_point, drawn(points.getChildAt(4)));
		assertEquals(R.drawable.white_point, drawn(points.getChildAt(0)));
		// The pager's children are not kept in page order, so the page on screen is the child
		// whose left edge equals the pager's scroll position.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				pager.getChildAt(i).performClick();

		Intent detail = started(m);
		assertEquals("5901", detail.getStringExtra("id"));
		CarTrendsActivity d = Robolectric.buildActivity(CarTrendsActivity.class, detail).setup().get();
		AppDriver.waitFor(() -> text(d, R.id.trend_title).equals("我的车展测试"));
		assertEquals("汽车动态", text(d, R.id.title_text));
		assertEquals("2024-07-01", text(d, R.id.trend_update_time));
		assertEquals("测试内容", text(d, R.id.trend_content));
	}

	@Test
	public void job2_storeGuideFloorShopListPageByPageShopHome() throws Exception {
		JSONArray shops = server().mData.getJSONArray("shops");
		// Adds ids 5901 to 5911 on floor 5; the zero pad makes i=3 give 5903, while i=11 needs
		// none.
		for (int i = 1; i <= 11; i++)
			shops.put(shop("59" + (i < 10 ? "0" : "") + i, 5, "测试商铺" + i));
		ListView floors = guide();
		assertEquals(Arrays.asList("1F", "汽车展厅", "新车展示 · 品牌4S店"), AppDriver.texts(floors).subList(0, 3));
		// Row 4 of the guide is the fifth floor, as the title below shows.
		ShopListActivity l = floor(floors, 4);
		ListView list = list(l);
		assertEquals("5F 二手车", text(l, R.id.title_text));
		assertEquals(10, list.getCount() - list.getFooterViewsCount()); // page 1, with the "more" footer
		assertEquals(1, list.getFooterViewsCount());
		// Scrolling to the tenth row asks for page 2. That page is shorter than 10 rows, so the
		// list ends without a footer.
		list.setSelection(9); // scrolled to the last shop: page 2 is loaded
		// A count of 12 rows means page 2 held 2; with 11 shops added, the floor's data held one
		// shop of its own.
		AppDriver.waitFor(() -> list.getCount() == 12);
		assertEquals(0, list.getFooterViewsCount()); // a short page ends the list
		AppDriver.idle();

		ShopHomeActivity h = shop(l, 11);
		assertEquals("测试商铺11", text(h, R.id.title_text));
		assertEquals("测试商铺11", text(h, R.id.shop_name));
		l.findViewById(R.id.back_btn).performClick();
		// Back closes the shop list and returns the group to the store guide.
		assertTrue(child() instanceof StoreCategoryActivity);
	}

	/** The guide shows its cached floors; the user cancels the download and taps a floor: that floor opens. */
	@Test
	public void storeGuideCancelledDownloadKeepsTheFloorsShown() throws Exception {
		BackendServer s = server();
		guide(); // the floors are downloaded and cached
		child().findViewById(R.id.back_btn).performClick();
		// The first floor is removed after it was cached, so a later 1F title can only come from
		// the cached copy.
		s.mData.getJSONArray("floors").remove(0); // the server's guide now starts at 2F
		CountDownLatch release = holdServer();
		child().findViewById(R.id.choose_store_item).performClick();
		ListView floors = list(child());
		AppDriver.waitFor(() -> floors.getChildCount() > 0); // the cached floors, 1F first
		// Cancelling before releasing the server means the download answers only after the user
		// gave it up. The tap below then shows that this late answer did not replace the cached
		// floors.
		cancelProgress();
		release.countDown();
		workersDone(StoreCategoryActivity.class);
		AppDriver.idle();
		floors.performItemClick(floors.getChildAt(0), 0, 0);
		assertEquals("1F 汽车展厅", text(child(), R.id.title_text));
	}

	@Test
	public void job3_shopSearchListsMatchesAndKeepsTheQuery() throws Exception {
		server();
		guide();
		Activity guide = child();
		guide.findViewById(R.id.icon_search).performClick();
		// Tapping the search icon opens the framework's search dialog, read here through private
		// fields of the activity and of its SearchManager.
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(guide, "mSearchManager"), "mSearchDialog"));

		// the system then delivers the typed query to the guide's default searchable activity
		String target = guide.getPackageManager().getActivityInfo(guide.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(guide, guide.getPackageName() + target)
				.putExtra(SearchManager.QUERY, "汽车");
		ShopListActivity found = Robolectric.buildActivity(ShopListActivity.class, search).setup().get();
		AppDriver.waitFor(() -> list(found).getChildCount() > 0);
		assertEquals("搜索商铺", text(found, R.id.title_text));
		assertEquals(Arrays.asList("丰田汽车4S店", "1F A101", "宝马汽车展厅", "1F A108", "美车坊汽车美容", "3F C301",
				"安途汽车影音", "3F C305"), AppDriver.texts(list(found)));

		// The suggestion provider is queried with the first character only. The earlier query is
		// expected back as a suggestion, and it is polled until it appears.
		Uri suggest = Uri.parse("content://" + "SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		AppDriver.waitFor(() -> {
			try (Cursor c = found.getContentResolver().query(suggest, null, " ?", new String[] { "汽" }, null)) {
				return c.moveToFirst() && "汽车".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		});
		found.findViewById(R.id.back_btn).performClick();
		assertTrue(found.isFinishing());
	}

	/**
	 * A search a page long loads its next page of the same keyword, the list changing on the main thread only; a floor
	 * list whose first load was cancelled still refreshes.
	 */
	@Test
	public void shopSearchLoadsMoreOfTheSameKeyword() throws Exception {
		JSONArray shops = server().mData.getJSONArray("shops");
		for (int i = 1; i <= 12; i++)
			shops.put(shop("59" + (i < 10 ? "0" : "") + i, 5, "测试车行" + i));
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ShopListActivity.class)
				.putExtra(SearchManager.QUERY, "测试车行");
		ShopListActivity a = Robolectric.buildActivity(ShopListActivity.class, search).setup().get();
		ListView l = list(a);
		// The keyword matches 12 shops, so page 1 is full: 10 rows plus the footer make 11.
		// Waiting for no workers ensures the first load is over before the footer is clicked.
		AppDriver.waitFor(() -> l.getCount() == 11 && workers(ShopListActivity.class).isEmpty()); // with the "more" footer
		((HeaderViewListAdapter) l.getAdapter()).getView(10, null, l).performClick(); // page 2
		workersDone(ShopListActivity.class);
		// Once page 2's worker has finished, the adapter still counts 11, so new rows reach the
		// list only when the main looper runs.
		assertEquals(11, l.getAdapter().getCount()); // not changed behind the list view
		AppDriver.waitFor(() -> l.getCount() == 12);
		for (int i = 0; i < 12; i++)
			assertTrue(((Shop) l.getItemAtPosition(i)).title.startsWith("测试车行"));

		CountDownLatch release = holdServer();
		Intent floor = new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class).putExtra("floor", 2)
				.putExtra("title", "汽车用品");
		ShopListActivity f = Robolectric.buildActivity(ShopListActivity.class, floor).setup().get();
		cancelProgress();
		release.countDown();
		workersDone(ShopListActivity.class);
		AppDriver.idle();
		// The floor list never got rows from the cancelled load; pulling to refresh then loads
		// floor 2, where this shop sits.
		assertEquals(0, list(f).getCount()); // the cancelled load is dropped
		pull(f.findViewById(R.id.shop_pull_layout));
		AppDriver.waitFor(() -> list(f).getCount() > 0);
		assertTrue(AppDriver.texts(list(f)).contains("驰骋轮胎"));
	}

	@Test
	public void job4_shopHomeSegmentsFavouriteSharePhone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted and the folder made, sharing can write the shop logo as a file; the
		// stream file checked below must not be empty.
		new File(Environment.getExternalStorageDirectory(), "cxtx").mkdirs(); // the app's picture folder on the card
		BackendServer s = server();
		// A second picture pair gives shop 1001 two pager pages and two points.
		s.mData.getJSONArray("shops").getJSONObject(0).getJSONArray("pictures")
				.put(new JSONArray().put("img/shop_2_big.png").put("img/shop_2.png"));
		String uid = s.addAccount("13800000001", "secret1").uid;
		ShopHomeActivity h = shop(floor(guide(), 0), 0);
		assertEquals("丰田汽车4S店", text(h, R.id.title_text));
		assertEquals("主营：新车销售、维修保养\n地址：1F A101\n电话：0871-63301001", text(h, R.id.shop_attribute));
		assertEquals("丰田品牌授权4S店，提供新车销售、维修保养和原厂配件。", text(h, R.id.shop_introducation));
		assertEquals(2, ((ViewPager) h.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) h.findViewById(R.id.rolling_View)).getChildCount());
		List<String> promotions = AppDriver.texts(h.findViewById(R.id.linear_listview));
		assertEquals("保养套餐八五折", promotions.get(0));
		assertEquals("新车购置礼包", promotions.get(2));

		View favourite = h.findViewById(R.id.favorite_btn);
		assertEquals(R.drawable.icon_unfarovite, drawn(favourite));
		// While logged out, the favourite button starts LoginActivity instead of calling the
		// server.
		favourite.performClick(); // logged out: asks for login
		Intent login = shadowOf(h).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		CXTXServer.getInstance().userLogin("13800000001", 1, new MD5().getMD5ofStr("secret1"));
		// The test logs in directly, then delivers RESULT_OK for that login request, as the login
		// screen does on success. The next click then reaches the server.
		shadowOf(h).receiveResult(login, Activity.RESULT_OK, new Intent());
		favourite.performClick();
		AppDriver.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.icon_favorite, drawn(favourite));
		assertEquals("1001", s.mFavorites.get(uid).get(0).getString("id"));
		favourite.performClick();
		AppDriver.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.icon_unfarovite, drawn(favourite));
		assertTrue(s.mFavorites.get(uid).isEmpty());

		// Sharing needs the logo picture, so this waits until it has loaded.
		AppDriver.waitFor(() -> ((ImageView) h.findViewById(R.id.shop_icon)).getDrawable() != null); // the logo is loaded
		h.findViewById(R.id.share_btn).performClick();
		Intent send = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("我在车服商城发现了一家好店，丰田汽车4S店，快来看看吧！", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		// The share awards the account 10 points on the server, which may happen after the share
		// screen opens.
		AppDriver.waitFor(() -> s.account("13800000001").points == 10);

		h.findViewById(R.id.phone_btn).performClick();
		assertEquals("tel:0871-63301001", shadowOf(h).getNextStartedActivity().getDataString());

		ViewGroup bar = (ViewGroup) h.findViewById(R.id.segment_bar);
		Class<?>[] segments = { FragmentGoodsList.class, FragmentCouponList.class, FragmentShopIntroducation.class };
		for (int i = 0; i < 3; i++) {
			// Indices (i+1)%3 click segments 1, 2 and 0, which show goods, coupons and the
			// introduction in turn.
			bar.getChildAt((i + 1) % 3).performClick();
			AppDriver.idle();
			assertEquals(segments[i], h.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
		}
	}

	/** A rotation recreates the shop home: the segment shown stays, in one fragment, of the same shop. */
	@Test
	public void recreatedShopHomeKeepsItsSegmentAndShop() {
		server();
		ActivityController<ShopHomeActivity> c = Robolectric.buildActivity(ShopHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopHomeActivity.class).putExtra("id", "1005")).setup();
		AppDriver.waitFor(() -> text(c.get(), R.id.shop_name).equals("美车坊汽车美容"));
		// recreate() tears the activity down and builds a new one from its saved state; each check
		// then counts the fragments in the container.
		ShopHomeActivity h = c.recreate().get();
		AppDriver.waitFor(() -> text(h, R.id.shop_name).equals("美车坊汽车美容"));
		assertEquals(1, ((ViewGroup) h.findViewById(R.id.fragment_container)).getChildCount());

		((ViewGroup) h.findViewById(R.id.segment_bar)).getChildAt(1).performClick();
		AppDriver.waitFor(() -> list(h) != null && list(h).getChildCount() > 0);
		ShopHomeActivity g = c.recreate().get();
		AppDriver.waitFor(() -> list(g) != null && list(g).getChildCount() > 0);
		assertEquals(1, ((ViewGroup) g.findViewById(R.id.fragment_container)).getChildCount());
		assertEquals(Arrays.asList("精致洗车", "¥40.0", "全车打蜡", "¥280.0", "内饰深度清洁", "¥360.0"), AppDriver.texts(list(g)));
		// After the recreate, the goods segment is still selected.
		assertEquals(1, ((SegementBar) g.findViewById(R.id.segment_bar)).getSelected());

		((ViewGroup) g.findViewById(R.id.segment_bar)).getChildAt(2).performClick();
		AppDriver.waitFor(() -> AppDriver.texts(list(g)).contains("精致洗车八折券"));
		ShopHomeActivity k = c.recreate().get();
		AppDriver.waitFor(() -> list(k) != null && list(k).getChildCount() > 0);
		assertEquals(1, ((ViewGroup) k.findViewById(R.id.fragment_container)).getChildCount());
		// After the third recreate, the coupons segment of the same shop 1005 is still shown.
		assertEquals(1, list(k).getCount()); // the shop's one coupon
		assertTrue(AppDriver.texts(list(k)).contains("精致洗车八折券"));
		((ViewGroup) k.findViewById(R.id.segment_bar)).getChildAt(0).performClick();
		AppDriver.idle();
		assertEquals(FragmentShopIntroducation.class, k.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
	}

	/** The shop's promotions page by page; a refresh after the user cancelled the first load. */
	@Test
	public void shopPromotionsLoadMoreAndRefreshAfterACancel() throws Exception {
		JSONArray promotions = server().mData.getJSONArray("promotions");
		for (int i = 3; i <= 12; i++)
			promotions.put(new JSONObject(promotions.getJSONObject(0).toString()).put("title", "测试活动" + i));
		ShopHomeActivity h = home("1001");
		ViewGroup rows = (ViewGroup) h.findViewById(R.id.linear_listview);
		AppDriver.waitFor(() -> rows.getChildCount() == 10);
		((View) h.findViewById(R.id.ref).getParent()).performClick(); // the "more" footer: page 2
		AppDriver.waitFor(() -> AppDriver.texts(rows).contains("测试活动12"));
		assertEquals(12, rows.getChildCount());

		CountDownLatch release = holdServer();
		ShopHomeActivity c = home("1002");
		cancelProgress();
		release.countDown();
		workersDone(FragmentShopIntroducation.class);
		AppDriver.idle();
		// The cancelled load left the shop name empty. Pulling the scroll view refreshes the shop,
		// and the scroll position returns to 0 when the refresh ends.
		assertTrue(text(c, R.id.shop_name).isEmpty()); // the cancelled load is dropped
		View pull = c.findViewById(R.id.pull_scrollView);
		pull(pull);
		AppDriver.waitFor(() -> text(c, R.id.shop_name).equals("宝马汽车展厅"));
		assertEquals(0, pull.getScrollY()); // the refresh has ended
	}

	@Test
	public void job5_goodsOfAShopOpenTheProductDetail() throws Exception {
		// The product belongs to shop 1005 and has one sub-class priced 688.0. It shows as the
		// fourth goods row, after the shop's three products.
		server().mData.getJSONArray("products").put(new JSONObject().put("id", "2901").put("name", "我的镀晶套餐").put("shop_id", "1005")
				.put("class", "3").put("logo", "img/prod_6.png").put("description", "测试用镀晶套餐。")
				.put("pictures", new JSONArray().put(new JSONArray().put("img/prod_6_big.png").put("img/prod_6.png")))
				.put("sub_class", new JSONArray().put(new JSONObject().put("type_index", 1).put("type_name", "标准").put("price", 688.0)
						.put("buy_online", 1).put("sales", 0).put("reserve", 10))));
		ShopHomeActivity h = shop(floor(guide(), 2), 0);
		assertEquals("美车坊汽车美容", text(h, R.id.shop_name));
		((ViewGroup) h.findViewById(R.id.segment_bar)).getChildAt(1).performClick();
		// More than 3 children means all four goods rows are laid out, so row 3 can be clicked.
		AppDriver.waitFor(() -> list(h) != null && list(h).getChildCount() > 3);
		ListView goods = list(h);
		assertEquals(Arrays.asList("精致洗车", "¥40.0", "全车打蜡", "¥280.0", "内饰深度清洁", "¥360.0", "我的镀晶套餐", "¥688.0"),
				AppDriver.texts(goods));
		goods.performItemClick(goods.getChildAt(3), 3, 3);
		Intent detail = shadowOf(h).getNextStartedActivity();
		ProductDetailActivity p = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
		AppDriver.waitFor(() -> text(p, R.id.name).equals("我的镀晶套餐"));
		assertEquals("美车坊汽车美容", text(p, R.id.shop_name));
		assertEquals("测试用镀晶套餐。", text(p, R.id.introducation));
	}

	// ---- the rules these jobs rest on

	@Test
	public void aSingleTrendShowsNoPoints() throws Exception {
		JSONObject t = server().mData.getJSONArray("trends").getJSONObject(1);
		// The trends are replaced by one. One page gives no points, while two pages give two
		// points, as job 4 shows.
		AppDriver.server().mData.put("trends", new JSONArray().put(t));
		CXTXMallActivity m = mall();
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		AppDriver.waitFor(() -> pager.getAdapter() != null);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0, ((ViewGroup) m.findViewById(R.id.rolling_View)).getChildCount());
	}

	@Test
	public void searchIgnoresAnEmptyKeywordAndEmptiesOnNoMatch() {
		server();
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ShopListActivity.class);
		ShopListActivity a = Robolectric.buildActivity(ShopListActivity.class, search.putExtra(SearchManager.QUERY, "轮胎")).setup().get();
		AppDriver.waitFor(() -> list(a).getChildCount() > 0);
		assertEquals(Arrays.asList("驰骋轮胎", "2F B212"), AppDriver.texts(list(a)));
		((EditText) a.findViewById(R.id.search_edit)).setText("  ");
		// Text of spaces only is treated as no keyword, so the list keeps the earlier result.
		a.findViewById(R.id.search_btn).performClick(); // nothing typed: no search
		AppDriver.idle();
		assertEquals(Arrays.asList("驰骋轮胎", "2F B212"), AppDriver.texts(list(a)));
		((EditText) a.findViewById(R.id.search_edit)).setText("没有这家店");
		a.findViewById(R.id.search_btn).performClick();
		// A search with no match leaves neither rows nor a more footer.
		AppDriver.waitFor(() -> list(a).getCount() == 0); // no rows and no "more" footer
	}

	@Test
	public void aShopWithoutPromotionsOrGoodsAndAnUnknownShop() {
		server();
		ShopHomeActivity h = home("1002");
		AppDriver.waitFor(() -> text(h, R.id.shop_name).equals("宝马汽车展厅"));
		// Shop 1002 has no promotions, so its empty notice shows; its goods list gets an adapter
		// with zero rows.
		assertEquals(View.VISIBLE, h.findViewById(R.id.no_shop_activity).getVisibility());
		((ViewGroup) h.findViewById(R.id.segment_bar)).getChildAt(1).performClick();
		AppDriver.waitFor(() -> list(h) != null && list(h).getAdapter() != null && list(h).getCount() == 0);

		ShopHomeActivity unknown = home("9999");
		// An unknown id gets a toast from the load. Share then refuses because no shop was loaded,
		// and favourite starts nothing, not even the login screen.
		AppDriver.waitFor(() -> "商铺不存在".equals(ShadowToast.getTextOfLatestToast()));
		unknown.findViewById(R.id.share_btn).performClick();
		assertEquals("商铺信息为空！", ShadowToast.getTextOfLatestToast());
		unknown.findViewById(R.id.favorite_btn).performClick();
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());
	}

	private static ShopHomeActivity home(String id) {
		// Opens the shop home directly with an id, without going through the guide, so mHome is
		// not needed.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopHomeActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(ShopHomeActivity.class, i).setup().get();
	}
}
