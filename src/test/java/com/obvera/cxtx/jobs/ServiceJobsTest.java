/*
 * Drives the service tab end to end under Robolectric. Each test resets the shared backend with
 * fresh(), starts the app with lobby(), clicks lobby entries and then checks the screens, toasts,
 * dialogs and server records that follow. Screens hosted inside the home activity's local activity
 * manager are read back with current(). Screens started as separate activities are captured from
 * the application's started-activity queue by click() and built with open(). Every test calls
 * fresh() before lobby(), so data edits made right after the reset are what the app loads.
 * Asynchronous server answers are awaited through AppDriver.waitFor and idle.
 */
package com.obvera.cxtx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.BrowserActivity;
import com.obvera.cxtx.ui.phone.ChooseCarBrandActivity;
import com.obvera.cxtx.ui.phone.ETCGuideActivity;
import com.obvera.cxtx.ui.phone.HomeActivity;
import com.obvera.cxtx.ui.phone.LoginActivity;
import com.obvera.cxtx.ui.phone.ReservationCenterActivity;
import com.obvera.cxtx.ui.phone.ReserveListActivity;
import com.obvera.cxtx.ui.phone.SecondCarEvaluateActivity;
import com.obvera.cxtx.ui.phone.ServiceLobbyActivity;
import com.obvera.cxtx.ui.phone.ServiceNoticeActivity;
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.widget.MyLetterListView;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: the service tab's jobs, from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Account that fresh() adds; tests log in with it and use its uid to find the records the
	 * server stored.
	 */
	private static final String MOBILE = "13800000014";
	/**
	 * Base address of the guide pages: WebView loads are compared against it plus a page name, and
	 * one page is fetched from it to check that the backend serves it.
	 */
	private static final String GUIDES = "http://app.guide-host.example:8080/cxtx/html/";
	/**
	 * Set by lobby() and read by current() to find which tab screen the home is showing.
	 */
	private HomeActivity mHome;

	/** The backend back to its data, with the account MOBILE; the app logged out. */
	private static BackendServer fresh() {
		// The server handle is shared across tests, so reset() drops edits and records left by an
		// earlier test before the account is added again.
		BackendServer server = AppDriver.server();
		server.reset();
		server.addAccount(MOBILE, "secret1");
		// The client is a singleton whose login would otherwise carry over from the previous test.
		CXTXServer.getInstance().loginOut();
		return server;
	}

	/** Starts the app (logged out, or logged in as MOBILE) and opens the service tab. */
	private ServiceLobbyActivity lobby(boolean login) throws Exception {
		mHome = AppDriver.startApp();
		// Logging in after startApp but before the tab click means the lobby and the screens it
		// opens see the user; the password is passed as its MD5 digest.
		if (login)
			CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("secret1"));
		// The click swaps the tab's screen inside the home's local activity manager; idle() lets
		// the switch and its posted work finish before the current activity is read.
		mHome.findViewById(R.id.service_layout).performClick();
		AppDriver.idle();
		return (ServiceLobbyActivity) mHome.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the view and returns the intent of the screen it starts. */
	private static Intent click(View v) {
		// Clearing the queue first makes the returned intent the one this click started, not one
		// left by an earlier step; the result is null if the click starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		v.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static <T extends Activity> ActivityController<T> open(View v, Class<T> c) {
		Intent next = click(v);
		// Fails if the click started some other screen; setup() then runs the full start-up
		// lifecycle on a new activity built from the captured intent, leaving the launching screen
		// as it was.
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup();
	}

	private static String text(Activity a, int id) {
		// Reads through TextView, so it serves EditText fields and labelled buttons as well.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static Activity current(HomeActivity home) {
		// Screens inside the home never reach the started-activity queue, so in-home navigation
		// can only be checked through the local activity manager.
		return home.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void serviceLobbyNotices() throws Exception {
		// Two notices are queued on the server; the lobby should show the first one's content, and
		// the notice list should contain both contents and two headings.
		fresh().mData.put("notices", new JSONArray().put(new JSONObject().put("sub_type", 2).put("content", "本周六大厅停电检修"))
				.put(new JSONObject().put("sub_type", 3).put("content", "周日营业至20:00")));
		ServiceLobbyActivity lobby = lobby(false);
		// The notices arrive asynchronously, so the test waits for the lobby text instead of
		// reading it at once.
		AppDriver.waitFor(() -> text(lobby, R.id.service_notice).equals("本周六大厅停电检修"));

		lobby.findViewById(R.id.service_notice).performClick();
		AppDriver.idle();
		Activity notices = current(mHome);
		assertTrue(notices instanceof ServiceNoticeActivity);
		// texts() gathers every string in the window, so containsAll checks presence without
		// depending on layout order; the whole list is printed if the check fails.
		List<String> shown = AppDriver.texts(notices.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("服务须知二", "本周六大厅停电检修", "服务须知三", "周日营业至20:00")));
		// Back stays inside the home: the lobby becomes its current screen again, with nothing
		// started from the application.
		notices.findViewById(R.id.back_btn).performClick();
		AppDriver.idle();
		assertTrue(current(mHome) instanceof ServiceLobbyActivity);
	}

	@Test
	public void reservationCentre() throws Exception {
		fresh();
		ServiceLobbyActivity lobby = lobby(false);
		// logged out: the centre asks for login, and cancelling the login closes it
		ReservationCenterActivity first = open(lobby.findViewById(R.id.reservation_center), ReservationCenterActivity.class).get();
		// Logged out, the centre starts the login screen for a result at once; a RESULT_CANCELED
		// answer with no data must make the centre finish.
		Intent login = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(first).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(first.isFinishing());

		// A second centre from the same entry; this time the login screen is built and driven with
		// typed input.
		ActivityController<ReservationCenterActivity> c = open(lobby.findViewById(R.id.reservation_center), ReservationCenterActivity.class);
		ReservationCenterActivity rc = c.get();
		login = shadowOf(rc).getNextStartedActivityForResult().intent;
		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		type(la, R.id.login_number_et, MOBILE);
		type(la, R.id.login_pwd_et, "secret1");
		la.findViewById(R.id.login_pwd_et).requestFocus();
		la.findViewById(R.id.login_login_btn).performClick();
		// The login is answered asynchronously and the login screen finishes once it succeeds; its
		// result code and intent are then handed back to the centre.
		AppDriver.waitFor(la::isFinishing);
		// The result is delivered between pause and resume, as the system does when a screen
		// started for a result returns, so the centre resumes after handling it.
		c.pause();
		shadowOf(rc).receiveResult(login, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		c.resume();
		// After the login the contact field is prefilled with the account number.
		assertEquals(MOBILE, text(rc, R.id.contact_method));

		// the appointment types come from the server; the user picks the second
		AppDriver.waitFor(() -> text(rc, R.id.business).equals("新车预约"));
		rc.findViewById(R.id.input_layout).performClick();
		// Clicking the input row opens a list dialog of the server's types; clickOnItem(1) picks
		// the second entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("精品附件", text(rc, R.id.business));

		// Seven digits are too few for a phone number, so the submission is refused with a toast
		// and the centre stays open.
		type(rc, R.id.contact_method, "1380000");
		rc.findViewById(R.id.confirm_recorder).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertFalse(rc.isFinishing());

		type(rc, R.id.contact_method, MOBILE);
		type(rc, R.id.contact_info, "沪A12345 帕萨特 周六上午");
		rc.findViewById(R.id.confirm_recorder).performClick();
		// The submission goes to the server asynchronously; the centre finishes and toasts only
		// after the answer arrives.
		AppDriver.waitFor(rc::isFinishing);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		// The server keeps appointments in a list per uid; the first entry is this one, and
		// picking dialog item 1 stored type 2.
		JSONObject stored = AppDriver.server().mAppointments.get(AppDriver.server().account(MOBILE).uid).get(0);
		assertEquals(2, stored.getInt("type"));
		assertEquals("沪A12345 帕萨特 周六上午", stored.getString("auto_info"));

		// it appears in the member's reservation list
		mHome.findViewById(R.id.member_center_layout).performClick();
		AppDriver.idle();
		// The reservation list opens inside the home as well, so it is found through current()
		// rather than the started-activity queue.
		current(mHome).findViewById(R.id.member_activity_id_reserve).performClick();
		Activity list = current(mHome);
		assertTrue(list instanceof ReserveListActivity);
		// The shop name is taken from the stored record, so the check holds whichever shop the
		// server assigned.
		String shop = stored.getString("shop_name");
		AppDriver.waitFor(() -> AppDriver.texts(list.getWindow().getDecorView()).containsAll(List.of("精品附件", shop)));
	}

	@Test
	public void appointmentTypesThatFailToLoadAreReported() throws Exception {
		// With the appointment types missing from the server's data the lookup fails; the centre
		// shows the server's error in a toast, keeps its placeholder and stays open.
		fresh().mData.remove("appointment_types");
		ServiceLobbyActivity lobby = lobby(true);
		ReservationCenterActivity rc = open(lobby.findViewById(R.id.reservation_center), ReservationCenterActivity.class).get();
		// Waiting for any toast and then comparing its text gives a readable failure message,
		// unlike waiting for the exact text.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("服务器内部错误", ShadowToast.getTextOfLatestToast());
		assertEquals("请选择", text(rc, R.id.business));
		assertFalse(rc.isFinishing());
	}

	@Test
	public void etcAndCarOfficeGuides() throws Exception {
		fresh();
		ServiceLobbyActivity lobby = lobby(false);
		ETCGuideActivity etc = open(lobby.findViewById(R.id.etc_guide), ETCGuideActivity.class).get();
		WebView web = etc.findViewById(R.id.browser_view);
		// The first guide page is loaded asynchronously, so the test waits until the WebView's
		// last load is the expected address.
		AppDriver.waitFor(() -> (GUIDES + "etc_apply.html").equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("ETC办理指南", text(etc, R.id.title_tv));

		// the sub-type filter lists the type's guides; choosing one opens its page
		etc.findViewById(R.id.icon_filter).performClick();
		// The filter opens a popup whose tracks container holds one row per guide; clicking the
		// third row (index 2) must close the popup and load that guide's page.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = pop.getContentView().findViewById(R.id.tracks);
		assertEquals(List.of("ETC办理流程", "ETC充值说明", "ETC常见问题"), AppDriver.texts(items));
		items.getChildAt(2).performClick();
		assertFalse(pop.isShowing());
		assertEquals(GUIDES + "etc_faq.html", shadowOf(web).getLastLoadedUrl());
		// the backend serves the page
		assertTrue(new String(new URL(GUIDES + "etc_faq.html").openStream().readAllBytes(), "UTF-8").contains("<html"));

		// The car office entry uses the same guide screen class, yet it gets its own title, first
		// page and filter items.
		ETCGuideActivity office = open(lobby.findViewById(R.id.car_office_guide), ETCGuideActivity.class).get();
		WebView officeWeb = office.findViewById(R.id.browser_view);
		AppDriver.waitFor(() -> (GUIDES + "office_license.html").equals(shadowOf(officeWeb).getLastLoadedUrl()));
		assertEquals("车管所办事指南", text(office, R.id.title_tv));
		office.findViewById(R.id.icon_filter).performClick();
		ViewGroup officeItems = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals(List.of("驾驶证业务", "机动车年检", "违章处理"), AppDriver.texts(officeItems));
	}

	@Test
	public void secondHandCarEvaluation() throws Exception {
		fresh();
		ServiceLobbyActivity lobby = lobby(true);
		SecondCarEvaluateActivity ev = open(lobby.findViewById(R.id.second_car_evaluate), SecondCarEvaluateActivity.class).get();
		// the brand data update check shows the data's address
		AppDriver.waitFor(() -> "http://app.server.example:8080/data/car_brand.xml".equals(ShadowToast.getTextOfLatestToast()));
		// Submitting with no brand and opening the model list before a brand is chosen are both
		// refused with toasts.
		ev.findViewById(R.id.confirm_recorder).performClick();
		assertEquals("请选择品牌", ShadowToast.getTextOfLatestToast());
		ev.findViewById(R.id.brand_type_layout).performClick();
		assertEquals("请先选择汽车品牌", ShadowToast.getTextOfLatestToast());

		ev.findViewById(R.id.brand_layout).performClick();
		// The brand picker is started for a result and is built from the captured intent.
		Intent pick = shadowOf(ev).getNextStartedActivityForResult().intent;
		ChooseCarBrandActivity ch = Robolectric.buildActivity(ChooseCarBrandActivity.class, pick).setup().get();
		ListView list = ch.findViewById(R.id.list_view);
		// idle() lets the picker fill its list before rows are inflated through the adapter.
		AppDriver.idle();
		// grouped by letter: A 奥迪 阿斯顿马丁, B 宝马 ...
		assertEquals(List.of("A", "奥迪"), AppDriver.texts(list.getAdapter().getView(0, null, list)));
		assertEquals(List.of("阿斯顿马丁"), AppDriver.texts(list.getAdapter().getView(1, null, list)));
		assertEquals(List.of("B", "宝马"), AppDriver.texts(list.getAdapter().getView(2, null, list)));
		// touching "D" on the letter bar (# A..Z) jumps to 大众
		MyLetterListView bar = ch.findViewById(R.id.MyLetterListView01);
		// The bar is read as 27 equal slots, # then A to Z, so y = height × 4.5 / 27 is the middle
		// of slot 4, which is D (# 0, A 1, B 2, C 3, D 4); on a bar 270 high the touch lands at y
		// 45. A down followed by an up makes one tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 4.5f / 27, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight() * 4.5f / 27, 0));
		AppDriver.idle();
		// The list scrolls so that position 6, the first D brand, is at the top.
		assertEquals(6, list.getFirstVisiblePosition());
		// the search box filters
		type(ch, R.id.search_editor, "田");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, ch.findViewById(R.id.search_deleted).getVisibility());
		// Item 1 of the filtered list is chosen with a null view; the picker finishes and returns
		// that brand's letter code in the code extra.
		list.performItemClick(null, 1, 1);
		assertTrue(ch.isFinishing());
		assertEquals("F", shadowOf(ch).getResultIntent().getStringExtra("code"));
		// The picker's result is handed back to the evaluation screen, which shows the chosen
		// brand's name.
		shadowOf(ev).receiveResult(pick, shadowOf(ch).getResultCode(), shadowOf(ch).getResultIntent());
		assertEquals("丰田", text(ev, R.id.brand_comment));

		ev.findViewById(R.id.brand_type_layout).performClick();
		ShadowAlertDialog models = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The first model is captured rather than written out, so the later checks follow the
		// server's model data.
		String model = models.getItems()[0].toString();
		models.clickOnItem(0);
		ev.findViewById(R.id.transmission_layout).performClick();
		// Transmission item 1 is shown as its label and stored below as switch_type "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ev.findViewById(R.id.settled_time_layout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so updateDate(2019, 4, 20) is May 2019; the field
		// shows year and month only, unpadded: 2019-5.
		date.updateDate(2019, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(List.of(model, "自动", "2019-5"), List.of(text(ev, R.id.car_class), text(ev, R.id.transmission), text(ev, R.id.settled_time)));
		// Every field but the displacement is set, so the missing displacement is what gets
		// reported.
		ev.findViewById(R.id.confirm_recorder).performClick();
		assertEquals("请输入排量", ShadowToast.getTextOfLatestToast());

		type(ev, R.id.displacement, "1.6");
		type(ev, R.id.color, "珍珠白");
		type(ev, R.id.contact_method, MOBILE);
		ev.findViewById(R.id.confirm_recorder).performClick();
		AppDriver.waitFor(ev::isFinishing);
		assertEquals("提交成功，评估师会尽快与您联系", ShadowToast.getTextOfLatestToast());
		// The first stored second-hand record is this submission, filed under the account's uid.
		JSONObject stored = AppDriver.server().mSecondHandCars.get(0);
		assertEquals(AppDriver.server().account(MOBILE).uid, stored.getString("uid"));
		assertEquals(List.of("F", "丰田", model, "1.6", "2", "2019-5", "珍珠白", MOBILE), List.of(stored.getString("brand_code"),
				stored.getString("brand"), stored.getString("model"), stored.getString("cc"), stored.getString("switch_type"),
				stored.getString("switch_time"), stored.getString("color"), stored.getString("contact_method")));
	}

	@Test
	public void secondHandSearchAndViolationQueryBrowser() throws Exception {
		fresh();
		ServiceLobbyActivity lobby = lobby(false);
		// The violation entry is only clicked: its intent is checked for the url and title extras,
		// and no browser is built.
		Intent violation = click(lobby.findViewById(R.id.violation_query));
		assertEquals(BrowserActivity.class.getName(), violation.getComponent().getClassName());
		assertEquals("http://www.km122.cn/query/Inquiry.html", violation.getStringExtra("url"));
		assertEquals("违章查询", violation.getStringExtra("title"));

		BrowserActivity b = open(lobby.findViewById(R.id.second_car_lookup), BrowserActivity.class).get();
		assertEquals("二手车查询", text(b, R.id.browser_title));
		WebView web = b.findViewById(R.id.browser_view);
		ImageView back = b.findViewById(R.id.browser_btn_back), forward = b.findViewById(R.id.browser_btn_faword),
				stop = b.findViewById(R.id.browser_btn_stop);
		String home = "http://www.autoportal.example", page = home + "/used/list.html";
		// The browser starts on its home address with no history, so back is disabled.
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertFalse(back.isEnabled());
		// a link on the page opens in the view
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// Progress 100 ends the load: the loading indicator is hidden and the stop button switches
		// to its refresh icon.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, b.findViewById(R.id.browser_loading).getVisibility());
		assertEquals(R.drawable.bottom_bar_icon_update, shadowOf(stop.getDrawable()).getCreatedFromResId());

		// Back and forward follow the view's history: after going back, forward is enabled and
		// back is not; going forward disables forward again.
		back.performClick();
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertTrue(forward.isEnabled());
		assertFalse(back.isEnabled());
		forward.performClick();
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertFalse(forward.isEnabled());
		back.performClick();
		// stop while loading, then refresh reloads the page shown
		stop.performClick();
		assertEquals(R.drawable.bottom_bar_icon_update, shadowOf(stop.getDrawable()).getCreatedFromResId());
		stop.performClick();
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertEquals(R.drawable.bottom_bar_icon_stop, shadowOf(stop.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void emptyAnswersLoggedOutEvaluationAndOutsideLinks() throws Exception {
		// Empty arrays rather than missing keys, so both lookups succeed with nothing to show; the
		// notice array is static and shared across lobby instances, so it is cleared first and its
		// turning non-null marks the answer's arrival.
		fresh().mData.put("notices", new JSONArray()).put("guides", new JSONArray());
		ServiceLobbyActivity.mServiceNoticeArray = null;
		ServiceLobbyActivity lobby = lobby(false);
		// no notices: the lobby keeps its placeholder and the notice list does not open
		AppDriver.waitFor(() -> ServiceLobbyActivity.mServiceNoticeArray != null);
		assertEquals("暂无公告", text(lobby, R.id.service_notice));
		lobby.findViewById(R.id.service_notice).performClick();
		// The click is ignored: the home still shows the same lobby instance.
		assertSame(lobby, current(mHome));
		// no guides: the filter shows nothing
		ETCGuideActivity etc = open(lobby.findViewById(R.id.etc_guide), ETCGuideActivity.class).get();
		AppDriver.idle();
		etc.findViewById(R.id.icon_filter).performClick();
		// With no guides no popup is created at all, so the latest popup stays null.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// the evaluation asks a logged-out user to log in and closes when that is cancelled
		SecondCarEvaluateActivity ev = open(lobby.findViewById(R.id.second_car_evaluate), SecondCarEvaluateActivity.class).get();
		// The evaluation screen, opened logged out, starts the login screen for a result, and a
		// cancelled login closes it.
		Intent login = shadowOf(ev).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(ev).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(ev.isFinishing());
		// a link to a file that is no page goes to an outside app
		BrowserActivity b = open(lobby.findViewById(R.id.second_car_lookup), BrowserActivity.class).get();
		WebView web = b.findViewById(R.id.browser_view);
		// the outside app takes it: the view does not load it too
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.autoportal.example/report.pdf"));
		Intent view = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.autoportal.example/report.pdf", view.getDataString());
		// a link that no installed app opens leaves the browser as it is
		Thread.sleep(1100);
		// From here Robolectric refuses to start any intent that no installed app resolves, as a
		// device would.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.autoportal.example/price.xls"));
		// The refused start does not escape the link handler, so the browser neither crashes nor
		// finishes.
		assertFalse(b.isFinishing());
	}
}
