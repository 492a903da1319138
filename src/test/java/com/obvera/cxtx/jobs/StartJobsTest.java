/*
 * Exercises app start-up and the home screen under Robolectric: the splash's saved login and boot
 * logo cache, home tab switching and back navigation, the index tab's ads, specials, trend paging,
 * pull-to-refresh, cache and network loss, detail screens, the route map, the crash report and the
 * version check. setUp resets the shared backend and logs the client out before each test. start()
 * launches the home and waits until the index tab shows trends, and serverTrends reads the
 * expected titles from the backend's data so the checks follow it. Screens started outside the
 * home are captured from the application's started-activity queue and built by started() or
 * open().
 */
package com.obvera.cxtx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.*;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issues 9 and 10: the start, home, index, trends, route map and crash log, from the app's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private static final String MOBILE = "13800000001";
	/**
	 * The splash reads the saved profile, the last login time and the cached boot logo version
	 * from these default preferences.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private BackendServer mServer;
	private HomeActivity mHome;

	@Before
	public void setUp() {
		mServer = AppDriver.server();
		// The backend is shared across tests, so each test starts from its reset data.
		mServer.reset();
		// The client singleton would otherwise keep a login from the previous test.
		CXTXServer.getInstance().loginOut();
	}

	/** Starts the app and waits until the index tab shows its trends. */
	private IndexActivity start() {
		mHome = AppDriver.startApp();
		// The index is the tab shown first, so it is the home's current local activity; any trend
		// row means the first page has loaded.
		IndexActivity idx = (IndexActivity) mHome.getLocalActivityManager().getCurrentActivity();
		AppDriver.waitFor(() -> trends(idx).size() > 0);
		return idx;
	}

	private static List<String> trends(Activity idx) {
		// Trend rows and the dividers between them sit in one container; texts() keeps only the
		// strings, so the result is the titles in shown order.
		return AppDriver.texts(idx.findViewById(R.id.linear_listview));
	}

	private List<String> serverTrends(int from, int to) throws Exception {
		// Titles of server trends from index from up to, but not including, to, in the server's
		// order.
		List<String> l = new ArrayList<String>();
		for (int i = from; i < to; i++)
			l.add(mServer.mData.getJSONArray("trends").getJSONObject(i).getString("title"));
		return l;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int shownImage(View v) {
		// Tells which drawable resource the image was created from, so tab and indicator states
		// can be compared by resource id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Clicks the view and builds the activity it started, as the system would. */
	private static <T extends Activity> T open(View v, Class<T> c) {
		v.performClick();
		return started(c);
	}

	/** Builds the activity last started, as the system would. */
	private static <T extends Activity> T started(Class<T> c) {
		// The queue is application-wide and each call consumes one entry, so every call sees the
		// next start in order.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/** Clicks the ad page at the position (pages lie side by side, one pager width each). */
	private static void clickAd(IndexActivity idx, int position) {
		// A page is found by its left edge, position × pager width; with a pager 480 wide,
		// position 3 is the child at left 1440. Child index need not match page position.
		ViewGroup pager = (ViewGroup) idx.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth())
				pager.getChildAt(i).performClick();
	}

	private static void pullDown(View v) {
		// All four events share one timestamp; the touch moves from y 200 to 700, a 500-pixel
		// downward drag, and lifts at the end.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { 200, 300, 700, 700 };
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
	}

	private static void more(Activity idx) {
		((View) idx.findViewById(R.id.ref).getParent()).performClick();
	}

	@Test
	public void appStartsIntoHomeWhoseTabsOpenTheirScreens() throws Exception {
		IndexActivity idx = start();
		assertEquals(serverTrends(0, 10), trends(idx));
		int[] tabs = { R.id.mall_layout, R.id.service_layout, R.id.member_center_layout, R.id.more_layout, R.id.index_layout };
		int[] selected = { R.drawable.tab_mall_selected, R.drawable.tab_dating_selected, R.drawable.tab_member_selected,
				R.drawable.tab_more_selected, R.drawable.tab_index_selected };
		Class<?>[] screens = { CXTXMallActivity.class, ServiceLobbyActivity.class, MemberCenterActivity.class, MoreActivity.class,
				IndexActivity.class };
		ViewGroup container = (ViewGroup) mHome.findViewById(R.id.home_activitygroup_container);
		// Each tab must leave exactly one child in the container, the shown screen's decor view,
		// so switching replaces screens instead of stacking them.
		for (int i = 0; i < tabs.length; i++) {
			mHome.findViewById(tabs[i]).performClick();
			Activity shown = mHome.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], shown.getClass());
			assertEquals(1, container.getChildCount());
			assertEquals(shown.getWindow().getDecorView(), container.getChildAt(0));
			assertEquals(selected[i], shownImage(mHome.findViewById(tabs[i])));
			// The index tab is clicked last, so during the first four clicks its icon must be the
			// normal one.
			if (i < 4)
				assertEquals(R.drawable.tab_index_normal, shownImage(mHome.findViewById(R.id.index_layout)));
			if (shown instanceof MemberCenterActivity) // nobody is logged in: the member centre asks for it
				assertEquals(LoginActivity.class.getName(), shadowOf(mHome).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void splash() throws Exception {
		// The server's nick differs from the saved one, so seeing the saved nick proves the start
		// did not log in over the network.
		mServer.addAccount(MOBILE, "123456").profile.put("nick", "阿明");
		// A last login of now keeps the saved profile fresh enough to be used as it is.
		mPrefs.edit().putString("uid", "10001").putString("nick", "小明").putString("phone", MOBILE)
				.putLong("last_login", System.currentTimeMillis()).commit();
		start();
		// the saved profile logs in without the network; the push alias is the uid
		assertEquals("小明", CXTXServer.getInstance().getCurrentUser().basic_info.nick);
		assertEquals("10001", mApp.getSharedPreferences("jpush", 0).getString("alias", null));
		// the boot logo for the screen (320x470 → the 320x480 one, version 1.2) is cached and shown on the next start
		AppDriver.waitFor(() -> "1.2".equals(mPrefs.getString("boot_version", null)));
		// A new splash is built to show that the cached logo, not the packaged one, becomes its
		// background.
		CXTXBoot boot = Robolectric.buildActivity(CXTXBoot.class).setup().get();
		assertEquals(32, ((BitmapDrawable) boot.findViewById(R.id.logoview).getBackground()).getBitmap().getWidth());
	}

	@Test
	public void splashRenewsAnOldLoginAndANewerLogo() throws Exception {
		mServer.addAccount(MOBILE, "123456").profile.put("nick", "阿明");
		// The server's logo version is raised above the saved 1.2, so the cached logo counts as
		// old.
		mServer.mData.getJSONArray("boot_logos").getJSONObject(0).put("version", 1.3);
		// The last login is two days old (2 × 86,400,000 ms), more than a day; the saved password
		// is the MD5 digest of the account's password.
		mPrefs.edit().putString("uid", "10001").putString("nick", "小明").putString("account", MOBILE).putString("password", new MD5().getMD5ofStr("123456"))
				.putLong("last_login", System.currentTimeMillis() - 2 * 86400000L).putString("boot_version", "1.2").commit();
		// Only the splash is built, so the new login and the logo refresh come from it alone.
		Robolectric.buildActivity(CXTXBoot.class).setup();
		// a login older than a day is made again with the saved account and the digest LoginActivity saved
		AppDriver.waitFor(() -> "阿明".equals(CXTXServer.getInstance().getCurrentUser().basic_info.nick));
		// a newer logo on the server than the saved one is fetched again
		AppDriver.waitFor(() -> "1.3".equals(mPrefs.getString("boot_version", null)));
		assertTrue(new File(mApp.getCacheDir(), "cxtx_logo.jpg").length() > 0);
	}

	@Test
	public void homeTabsBackFromASubPageReturnsToTheTab() {
		start();
		mHome.findViewById(R.id.service_layout).performClick();
		ServiceLobbyActivity lobby = (ServiceLobbyActivity) mHome.getLocalActivityManager().getCurrentActivity();
		// Any notice text means the lobby's notices have loaded, so clicking it opens the list.
		AppDriver.waitFor(() -> text(lobby, R.id.service_notice).length() > 0);
		lobby.findViewById(R.id.service_notice).performClick();
		assertEquals(ServiceNoticeActivity.class, mHome.getLocalActivityManager().getCurrentActivity().getClass());
		// Back on the home must pop to the lobby instead of leaving the app, and the service tab
		// icon stays selected.
		mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ServiceLobbyActivity.class, mHome.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(R.drawable.tab_dating_selected, shownImage(mHome.findViewById(R.id.service_layout)));
	}

	@Test
	public void networkStateStopsAndResumesRequests() throws Exception {
		IndexActivity idx = start();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus the connectivity broadcast tells the app the network is gone; the
		// load-more request is then refused with a toast and the list keeps its 10 rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idle();
		more(idx);
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络异常，请检查网络连接！", ShadowToast.getTextOfLatestToast());
		assertEquals(10, trends(idx).size());

		// A connected Wi-Fi network is reported again, and the same load-more click now adds the
		// second page.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idle();
		more(idx);
		AppDriver.waitFor(() -> trends(idx).size() == 16);
	}

	@Test
	public void indexShowsAdsSpecialsTrendsRefreshesLoadsMoreAndCaches() throws Exception {
		IndexActivity idx = start();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) idx.findViewById(R.id.pager);
		// Four ad pages with one indicator point each; selecting page 2 turns point 2 red.
		assertEquals(4, pager.getAdapter().getCount());
		ViewGroup points = (ViewGroup) idx.findViewById(R.id.rolling_View);
		assertEquals(4, points.getChildCount());
		pager.setCurrentItem(2);
		assertEquals(R.drawable.red_point, shownImage(points.getChildAt(2)));
		JSONArray recs = mServer.mData.getJSONArray("recommendations");
		int[] specials = { R.id.special_1_text, R.id.special_2_text, R.id.special_3_text, R.id.special_4_text, R.id.special_5_text, R.id.special_6_text };
		// The six special slots show the des_title of the first six recommendations, in order.
		for (int i = 0; i < 6; i++)
			assertEquals(recs.getJSONObject(i).getString("des_title"), text(idx, specials[i]));
		// "more" adds the second page; the footer goes when the last page is short
		more(idx);
		AppDriver.waitFor(() -> trends(idx).size() == 16);
		assertEquals(serverTrends(0, 16), trends(idx));
		assertEquals(View.GONE, ((View) idx.findViewById(R.id.ref).getParent()).getVisibility());
		// pulling down loads page one again
		mServer.mData.getJSONArray("trends").getJSONObject(0).put("title", "车展延期一周");
		pullDown(idx.findViewById(R.id.pull_scrollView));
		AppDriver.waitFor(() -> trends(idx).get(0).equals("车展延期一周"));
		assertEquals(10, trends(idx).size());
		// the next start shows the cached page
		mServer.mData.getJSONArray("trends").getJSONObject(0).put("title", "车展取消");
		assertEquals("车展延期一周", trends(start()).get(0));
	}

	@Test
	public void trendDetailFromAnAdAndFromATrend() throws Exception {
		IndexActivity idx = start();
		clickAd(idx, 0); // type 1: trend 5002
		CarTrendsActivity ad = started(CarTrendsActivity.class);
		AppDriver.waitFor(() -> text(ad, R.id.trend_title).length() > 0);
		// An ad and a list row open the same trend screen under different titles; the picture
		// loads after the text, so it has its own wait.
		assertEquals("汽车动态", text(ad, R.id.title_text));
		assertEquals("商场夏季车展本周末开幕", text(ad, R.id.trend_title));
		assertEquals("2024-05-30", text(ad, R.id.trend_update_time));
		assertEquals("本周末一楼展厅举办夏季车展，二十余个品牌参展。", text(ad, R.id.trend_content));
		AppDriver.waitFor(() -> ad.findViewById(R.id.trend_picture).getVisibility() == View.VISIBLE);

		ViewGroup list = (ViewGroup) idx.findViewById(R.id.linear_listview);
		CarTrendsActivity item = open(list.getChildAt(2), CarTrendsActivity.class); // the second row (rows alternate with dividers)
		AppDriver.waitFor(() -> text(item, R.id.trend_title).length() > 0);
		assertEquals("最新动态", text(item, R.id.title_text));
		// The second row is the server's trend at index 1.
		assertEquals(serverTrends(1, 2).get(0), text(item, R.id.trend_title));
	}

	@Test
	public void indexAdsAndRecommendationsOpenShopProductAndActivity() throws Exception {
		IndexActivity idx = start();
		idx.findViewById(R.id.recommend_one).performClick();
		// The shop recommendation's intent is only inspected: it names the shop screen and carries
		// the shop id.
		Intent shop = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ShopHomeActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1001", shop.getStringExtra("id"));
		ProductDetailActivity product = open(idx.findViewById(R.id.recommend_two), ProductDetailActivity.class);
		AppDriver.waitFor(() -> text(product, R.id.name).equals("精致洗车"));
		// With nobody logged in this ad starts nothing and shows a login toast; after logging in,
		// the same ad starts the activity detail screen with an ActivityInfo carrying the id.
		clickAd(idx, 3); // type 5: an activity, for members only
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
		mServer.addAccount(MOBILE, "123456");
		CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("123456"));
		clickAd(idx, 3);
		ActivityDetailActivity act = started(ActivityDetailActivity.class);
		assertEquals("7001", ((ActivityInfo) act.getIntent().getSerializableExtra("item")).id);
		AppDriver.waitFor(() -> text(act, R.id.activity_acdetail_id_title).length() > 0);
	}

	@Test
	public void drivingRouteFromTheIndexMapIcon() {
		IndexActivity idx = start();
		ChooseDriverRoute choose = open(idx.findViewById(R.id.icon_map), ChooseDriverRoute.class);
		choose.findViewById(R.id.driver_route_new).performClick();
		Intent next = shadowOf(choose).getNextStartedActivity();
		// Built with create, start and resume only, not the full setup().
		CXTXMap map = Robolectric.buildActivity(CXTXMap.class, next).create().start().resume().get();
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The map centre is read from a private field by reflection; latitudes are in
		// microdegrees.
		assertEquals(25083370, ((com.baidu.mapapi.GeoPoint) ReflectionHelpers.getField(view, "mCenter")).getLatitudeE6());
		// The first posted main-looper task shows the locating toast.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在获取当前位置...", ShadowToast.getTextOfLatestToast());
		// 25.02 degrees is 25,020000 in microdegrees, the route's expected start.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.02);
		here.setLongitude(102.70);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Main-looper tasks run one at a time, at most 100, until an overlay appears, so a route
		// that never comes fails at get(0) instead of looping forever.
		for (int i = 0; i < 100 && view.getOverlays().isEmpty(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		RouteOverlay route = (RouteOverlay) view.getOverlays().get(0);
		assertEquals(25020000, route.getRoute().getStart().getLatitudeE6());
		// The route ends at the map's initial centre.
		assertEquals(25083370, route.getRoute().getEnd().getLatitudeE6());
	}

	@Test
	public void crashAfterStartIsAppendedToTheReport() throws Exception {
		// The report is written to external storage, so the storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread.setDefaultUncaughtExceptionHandler((th, e) -> { }); // the runtime's own handler, as on a device
		start();
		File report = new File(Environment.getExternalStorageDirectory(), "cxtx_log_report.log");
		// The crash is thrown on a separate thread and join() waits for it; uncaught-exception
		// handling, including the report write, runs on that thread before it ends, so the file is
		// complete when read.
		Thread t = new Thread(() -> { throw new IllegalStateException("测试崩溃"); });
		t.start();
		t.join();
		String log = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		assertTrue(log, log.startsWith("CXTX(1.0)::"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: 测试崩溃\nStartJobsTest.java/"));
	}

	@Test
	public void versionCheckOffersANewerVersion() throws Exception {
		// A type-3 entry of version 1.1 is added to the server's version list, making the start-up
		// check offer an update dialog.
		mServer.mData.getJSONArray("app_versions").put(new org.json.JSONObject().put("type", 3).put("version", 1.1)
				.put("release_log", "新版本").put("url", "data/cxtx.apk"));
		HomeActivity home = AppDriver.startApp();
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.version_check_message), shadowOf(dialog).getMessage().toString());
		// cancelling does nothing (confirming: ScreensTest.anUpdateIsDownloadedAndOfferedForInstall)
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(dialog.isShowing());
		// No download service was started.
		assertNull(shadowOf(home).getNextStartedService());
	}

	@Test
	public void versionCheckAnsweredAfterHomeFinishedShowsNoDialog() throws Exception {
		mServer.mData.getJSONArray("app_versions").put(new org.json.JSONObject().put("type", 3).put("version", 1.1)
				.put("release_log", "新版本").put("url", "data/cxtx.apk"));
		HomeActivity home;
		// the user leaves home before the version lookup is answered
		synchronized (mServer) {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			home.finish();
		}
		// The index inside the finished home still loads its trends; once they arrive and tasks
		// are idle, no dialog may have been shown.
		IndexActivity idx = (IndexActivity) home.getLocalActivityManager().getCurrentActivity();
		AppDriver.waitFor(() -> trends(idx).size() > 0);
		AppDriver.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aTrendTheServerDoesNotKnowIsReported() {
		// Built directly with an id the server lacks; the screen reports this with a toast instead
		// of showing a trend.
		Robolectric.buildActivity(CarTrendsActivity.class, new Intent().putExtra("id", "9999")).setup();
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该资讯不存在", ShadowToast.getTextOfLatestToast());
	}
}
