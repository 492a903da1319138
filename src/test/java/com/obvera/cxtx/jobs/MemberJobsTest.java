/*
 * Robolectric tests that start the app against the in-process backend from AppDriver.server() and
 * drive the member tab the way a user would. memberCentre resets that backend, registers and logs
 * in one account and opens the tab, and detail goes on from there to the user-detail screen. open
 * clicks a view, checks which activity the click started and builds it, and save confirms an edit
 * screen and hands its result back to the detail screen. The fields mHome, mMember, mStarted and
 * mDetail carry state between these helpers within one test, so memberCentre or detail must run
 * before tab, open or save. Assertions read both the screens and the backend's stored profile, so
 * each test checks what was shown and what was kept.
 */
package com.obvera.cxtx.jobs;

import static com.obvera.cxtx.AppDriver.pageOnItsWay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.*;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.util.MD5;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Issue 13, jobs 6-9: member centre, profile edits, member activities, reservations; from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
	/**
	 * The account's mobile: used to register, to log in, and as the key for every stored() lookup.
	 */
	private static final String MOBILE = "13800000001";
	/**
	 * Set by memberCentre or by the logged-out test; tab() reads the current child of its local
	 * activity manager.
	 */
	private HomeActivity mHome;
	private MemberCenterActivity mMember;
	/**
	 * mStarted is the intent behind the last screen built by open(). mDetail keeps the detail
	 * screen's own intent, because later open() calls overwrite mStarted and job7_editBasicInfo
	 * still needs it to return the detail screen's result to the member centre.
	 */
	private Intent mStarted, mDetail;

	/** A registered user (nick 阿明, 3200 experience) logged in, the app started and the member tab opened. */
	private MemberCenterActivity memberCentre() throws Exception {
		BackendServer s = AppDriver.server();
		// Resetting first makes each test start from the backend's fresh data, and the account is
		// added before the app starts.
		s.reset();
		BackendServer.Account a = s.addAccount(MOBILE, "123456");
		a.profile.put("nick", "阿明");
		a.experience = 3200;
		mHome = AppDriver.startApp();
		// The password goes over as the MD5 of the registered one. Logging in before the tab is
		// clicked makes the member centre load this user instead of asking for a login, which is
		// the case theMemberTabAsksALoggedOutUserToLogIn covers.
		CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("123456"));
		return tab();
	}

	private MemberCenterActivity tab() {
		// The member tab lives inside HomeActivity's activity group. Each call clicks it again and
		// returns the group's current child, so a caller always gets the live member centre and
		// never a stale reference.
		mHome.findViewById(R.id.member_center_layout).performClick();
		return (MemberCenterActivity) mHome.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the view and builds the activity it started, as the system would. */
	private <T extends Activity> T open(Activity from, int id, Class<T> c) {
		from.findViewById(id).performClick();
		// getNextStartedActivity consumes the queued intent. The assertion fails at once if the
		// click started some other screen, and setup() then runs the built activity through its
		// creation lifecycle.
		mStarted = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), mStarted.getComponent().getClassName());
		return Robolectric.buildActivity(c, mStarted).setup().get();
	}

	private UserDetailInfoActivity detail() throws Exception {
		mMember = memberCentre();
		UserDetailInfoActivity d = open(mMember, R.id.member_container_userinfo, UserDetailInfoActivity.class);
		mDetail = mStarted;
		// The phone number appearing is taken as the sign that the profile has finished loading.
		AppDriver.waitFor(() -> text(d, R.id.user_detail_id_phone).equals(MOBILE));
		return d;
	}

	/** Confirms an edit screen and hands its result back to the detail screen, which reloads. */
	private void save(UserDetailInfoActivity d, Activity e, int confirm, int shown, String expected) {
		// This is the intent that started the edit screen; receiveResult pairs the result with it.
		Intent edit = mStarted;
		e.findViewById(confirm).performClick();
		// The edit screen finishes only once its save has gone through, so its result code and
		// intent are read after this wait.
		AppDriver.waitFor(e::isFinishing);
		// Activities built separately do not pass results to each other here, so the test hands
		// the result over itself.
		shadowOf(d).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		AppDriver.waitFor(() -> text(d, shown).equals(expected));
	}

	private static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		// Focusing first matches a user typing. The touch-mode pass in job7_editCarInfo covers the
		// other case, where no field has focus.
		e.requestFocus();
		e.setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pick(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		// The row click opens a choice dialog; clicking its item works like a tap on that entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void date(Activity a, int row, int y, int m, int d) {
		a.findViewById(row).performClick();
		// The date row opens a DatePickerDialog. Its month is zero-based, so updateDate(1990, 4,
		// 20) is kept as "1990-5-20".
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m, d);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the date listener run before the caller continues.
		AppDriver.idle();
	}

	private static String stored(String key) {
		// Reads the backend's copy of the profile, so assertions check what was stored and not
		// only what was shown.
		return AppDriver.server().account(MOBILE).profile.get(key);
	}

	@Test
	public void job6_memberCentreShowsTheUserAndOpensEachList() throws Exception {
		MemberCenterActivity m = memberCentre();
		ImageView photo = (ImageView) m.findViewById(R.id.merber_user_photo);
		String url = "http://app.server.example:8080/app/img/photo.png"; // the server's photo for the user
		// Waits until the image loader holds the bitmap and the view shows that same object (a
		// reference comparison), which proves the loaded photo was the one set.
		AppDriver.waitFor(() -> ImageLoader.mInstance.getBitmap(url) != null
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() == ImageLoader.mInstance.getBitmap(url));
		assertEquals("阿明", text(m, R.id.merber_user_name));
		// With the 3200 experience set in memberCentre, the class label reads 金卡会员.
		assertEquals("金卡会员", text(m, R.id.merber_user_class_text));
		assertEquals("六月车友自驾游", text(m, R.id.merber_user_activity));

		int[] ids = { R.id.member_container_activity, R.id.member_activity_id_reserve, R.id.member_activity_id_fav,
				R.id.member_activity_id_coupon, R.id.member_activity_id_shopping, R.id.member_activity_id_book };
		List<Class<?>> lists = Arrays.asList(MemberActivityList.class, ReserveListActivity.class, MyFavoriteActivity.class,
				CouponListActivity.class, ShoppingCarListActivity.class, BookListActivity.class);
		// Each entry replaces the tab's content inside the group, so tab() clicks back to the
		// member centre before every entry. Idling lets the switch finish before the current child
		// is compared with the expected list class.
		for (int i = 0; i < ids.length; i++) {
			tab().findViewById(ids[i]).performClick();
			AppDriver.idle();
			assertEquals(lists.get(i), mHome.getLocalActivityManager().getCurrentActivity().getClass());
		}
		// The VIP entry starts a separate activity rather than switching the group, so it is
		// checked through open().
		open(tab(), R.id.member_activity_id_vip, MyVipActivity.class);
	}

	@Test
	public void job7_editBasicInfo() throws Exception {
		UserDetailInfoActivity d = detail();
		EditBasicInfoActivity e = open(d, R.id.user_detail_id_basic_detail_con, EditBasicInfoActivity.class);
		type(e, R.id.edit_basic_nick_et, "小明");
		e.findViewById(R.id.edit_sex_female).performClick();
		type(e, R.id.edit_basic_email_et, "ming@example.com");
		// Month 4 is May here, which is why the stored birthday is "1990-5-20".
		date(e, R.id.edit_basic_id_birth, 1990, 4, 20);
		e.findViewById(R.id.edit_basic_hobby_add).performClick();
		AlertDialog hobbies = ShadowAlertDialog.getLatestAlertDialog();
		// Hobby items 1 and 2 are both ticked in the same dialog; they are stored comma-joined as
		// "自驾,摄影".
		shadowOf(hobbies).clickOnItem(1);
		shadowOf(hobbies).clickOnItem(2);
		hobbies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		save(d, e, R.id.edit_basic_confirm_btn, R.id.user_detail_id_nick, "小明");
		// Choosing female is stored as sex "0".
		assertEquals(Arrays.asList("小明", "0", "ming@example.com", "1990-5-20", "自驾,摄影"),
				Arrays.asList(stored("nick"), stored("sex"), stored("email"), stored("birthday"), stored("hobby")));
		assertEquals("1990-5-20", text(d, R.id.user_detail_id_birthday));
		assertEquals("自驾,摄影", text(d, R.id.user_detail_id_nick_hobby));
		// back in the member centre, which reloads the user
		shadowOf(mMember).receiveResult(mDetail, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		AppDriver.waitFor(() -> text(mMember, R.id.merber_user_name).equals("小明"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void job7_hobbiesShowAtTheirSizeOnADenseScreen() throws Exception {
		// At hdpi the density is 1.5, so a pixel size that got scaled a second time would come out
		// half again too large and miss the getDimension value.
		EditBasicInfoActivity e = open(detail(), R.id.user_detail_id_basic_detail_con, EditBasicInfoActivity.class);
		e.findViewById(R.id.edit_basic_hobby_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TextView shown = hobby((ViewGroup) e.findViewById(R.id.edit_basic_hobby_total_con), "自驾");
		// the size is read in pixels and set in pixels, not scaled by the density once more
		assertEquals(e.getResources().getDimension(R.dimen.hobby_text), shown.getTextSize(), 0.01f);
	}

	/**
	 * A depth-first search that returns the first TextView whose text equals name, or null when no
	 * view matches.
	 */
	private static TextView hobby(ViewGroup g, String name) {
		for (int i = 0; i < g.getChildCount(); i++) {
			android.view.View v = g.getChildAt(i);
			if (v instanceof TextView && name.equals(((TextView) v).getText().toString()))
				return (TextView) v;
			if (v instanceof ViewGroup && hobby((ViewGroup) v, name) != null)
				return hobby((ViewGroup) v, name);
		}
		return null;
	}

	@Test
	public void job7_editCarInfo() throws Exception {
		UserDetailInfoActivity d = detail();
		EditCarInfoActivity e = open(d, R.id.user_detail_id_car_detail_con, EditCarInfoActivity.class);
		type(e, R.id.edit_car_num_et, "云A12345");
		e.findViewById(R.id.edit_car_brand_con).performClick();
		// The brand chooser is started for a result; the test builds it from that intent and later
		// returns its result by hand.
		Intent choose = shadowOf(e).getNextStartedActivityForResult().intent;
		ChooseCarBrandActivity c = Robolectric.buildActivity(ChooseCarBrandActivity.class, choose).setup().get();
		ListView brands = (ListView) c.findViewById(R.id.list_view);
		// The brand list loads asynchronously, so the test waits for rows before clicking one.
		AppDriver.waitFor(() -> brands.getAdapter() != null && brands.getAdapter().getCount() > 0);
		// The third row gives the brand shown as 宝马 and stored as brand_code "B", per the
		// assertions below.
		shadowOf(brands).performItemClick(2);
		shadowOf(e).receiveResult(choose, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// The class dialog needs a brand to be chosen first
		// (emptyFieldsGiveTheirMessagesAndNothingIsStored shows the refusal); item 1 shows as 5系.
		pick(e, R.id.edit_car_class_con, 1);
		type(e, R.id.displacement, "2.0T");
		// Transmission item 1 is stored as "2" and shown as 自动; item 0 in the touch-mode pass is
		// stored as "1" and shown as 手动.
		pick(e, R.id.edit_car_transmission_con, 1);
		// Month 0 is January, so the date is shown as "2020-1-8".
		date(e, R.id.edit_car_settled_time_con, 2020, 0, 8);
		type(e, R.id.color, "白色");
		save(d, e, R.id.edit_car_confirm_btn, R.id.user_detail_id_car_detail_num, "云A12345");
		assertEquals(Arrays.asList("宝马", "5系", "2.0T", "自动", "2020-1-8", "白色"), Arrays.asList(
				text(d, R.id.user_detail_id_car_detail_brand), text(d, R.id.user_detail_id_car_detail_xinhao),
				text(d, R.id.user_detail_id_car_detail_pailiang), text(d, R.id.user_detail_id_car_detail_biansuqi),
				text(d, R.id.user_detail_id_car_detail_luohu), text(d, R.id.user_detail_id_car_detail_color)));
		assertEquals("B", stored("brand_code"));
		assertEquals("2", stored("transmission"));
		// again in touch mode, as a finger tap leaves it (no field has focus), with only a choice changed
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// The edit screen is reopened on the already-saved data, so only the transmission differs
		// when it is saved.
		EditCarInfoActivity touched = open(d, R.id.user_detail_id_car_detail_con, EditCarInfoActivity.class);
		pick(touched, R.id.edit_car_transmission_con, 0);
		save(d, touched, R.id.edit_car_confirm_btn, R.id.user_detail_id_car_detail_biansuqi, "手动");
		assertEquals("1", stored("transmission"));
	}

	@Test
	public void job7_editPhoneWithSmsCode() throws Exception {
		UserDetailInfoActivity d = detail();
		EditPhoneActivity e = open(d, R.id.user_detail_id_phone_con, EditPhoneActivity.class);
		type(e, R.id.edit_phone_new_num_et, "13900000002");
		e.findViewById(R.id.edit_phone_get_code).performClick();
		// The backend generates the SMS code and exposes it, so the test can read the code back
		// instead of guessing it.
		AppDriver.waitFor(() -> AppDriver.server().smsCode("13900000002") != null);
		type(e, R.id.edit_phone_pwd_et, "123456");
		type(e, R.id.edit_phone_code_et, AppDriver.server().smsCode("13900000002"));
		save(d, e, R.id.edit_phone_confirm_btn, R.id.user_detail_id_phone, "13900000002");
		assertEquals("手机号码修改成功", ShadowToast.getTextOfLatestToast());
		// After the change, the account can be found under its new number.
		assertTrue(AppDriver.server().account("13900000002") != null);
	}

	@Test
	public void job7_editRealInfo() throws Exception {
		UserDetailInfoActivity d = detail();
		EditRealInfoActivity e = open(d, R.id.user_detail_id_real_info_con, EditRealInfoActivity.class);
		// Country item 0 is stored as nationality "CHN" with the name "中国".
		pick(e, R.id.edit_realinfo_country_con, 0);
		type(e, R.id.edit_real_info_id_name, "王明");
		type(e, R.id.edit_real_info_id_id, "530102199005200011");
		type(e, R.id.edit_real_info_id_add, "昆明市五华区");
		save(d, e, R.id.edit_real_confirm_btn, R.id.user_detail_real_info_id_name, "王明");
		assertEquals("530102199005200011", text(d, R.id.user_detail_real_info_id_id));
		assertEquals("昆明市五华区", text(d, R.id.user_detail_real_info_id_add));
		assertEquals("CHN 中国", stored("nationality") + " " + stored("nationality_name"));
		// the nation's last pair is read too
		assertEquals("CN", com.obvera.cxtx.unit.NationParse.getInstance().getList().get(0).twoCode);
	}

	@Test
	public void theAppOpenedAgainListsEachNationOnce() throws Exception {
		UserDetailInfoActivity d = detail();
		// A second startApp in the same process must not add the nation list a second time.
		AppDriver.startApp(); // left with back and opened again, in the same process
		EditRealInfoActivity e = open(d, R.id.user_detail_id_real_info_con, EditRealInfoActivity.class);
		e.findViewById(R.id.edit_realinfo_country_con).performClick();
		// The dialog must list 8 nations, the same count as after a single start.
		assertEquals(8, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	/** Twelve activities, two pages: opens the member's activity list once its first page (and "more") is shown. */
	private MemberActivityList activitiesOfTwoPages() throws Exception {
		MemberCenterActivity m = memberCentre();
		// Adds the eight activities 5 to 12, each with type 4. The first page then shows 10 rows
		// plus the "more" footer, which makes the adapter count 11.
		for (int i = 5; i <= 12; i++)
			AppDriver.server().mData.getJSONArray("activities").put(new JSONObject().put("type", 4).put("id", "71" + i)
					.put("title", "公益活动" + i).put("img_path", "img/act_4.png").put("img_big", "img/act_4_big.png")
					.put("time", "2024-07-" + i).put("content", "第" + i + "期公益活动"));
		m.findViewById(R.id.member_container_activity).performClick();
		MemberActivityList l = (MemberActivityList) mHome.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) l.findViewById(R.id.listview);
		// An adapter count of 11 means the first page of 10 rows and the footer are both shown.
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		return l;
	}

	@Test
	public void job8_memberActivitiesPageByPageToDetail() throws Exception {
		MemberActivityList l = activitiesOfTwoPages();
		ListView list = (ListView) l.findViewById(R.id.listview);
		// Position 10 is the "more" footer; clicking it requests page 2.
		list.getAdapter().getView(10, null, list).performClick();
		pageOnItsWay(list);
		// All twelve rows are shown after page 2, and the footer is gone, so the count is 12.
		AppDriver.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("公益活动12", ((ActivityInfo) list.getAdapter().getItem(11)).title);
		shadowOf(list).performItemClick(11);
		mStarted = shadowOf(l).getNextStartedActivity();
		ActivityDetailActivity a = Robolectric.buildActivity(ActivityDetailActivity.class, mStarted).setup().get();
		AppDriver.waitFor(() -> text(a, R.id.activity_acdetail_id_title).equals("公益活动12"));
		assertEquals(Arrays.asList("公益活动", "2024-07-12", "第12期公益活动"), Arrays.asList(text(a, R.id.activity_acdetail_id_club),
				text(a, R.id.activity_acdetail_id_time), text(a, R.id.activity_acdetail_id_detail)));
	}

	/** A pull-down while "more" is loading: each page is put in as its own load asked, on the main thread. */
	@Test
	public void aRefreshDuringLoadMoreKeepsTheMorePage() throws Exception {
		MemberActivityList l = activitiesOfTwoPages();
		ListView list = (ListView) l.findViewById(R.id.listview);
		// the server answers under its own lock: held here, page 2's answer waits
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// This thread takes the server's monitor and keeps it until release fires. held.await
		// makes sure the lock is taken before page 2 is requested, so the page-2 answer cannot
		// arrive early.
		new Thread(() -> {
			synchronized (AppDriver.server()) {
				held.countDown();
				try { release.await(); } catch (InterruptedException e) { }
			}
		}).start();
		held.await();
		list.getAdapter().getView(10, null, list).performClick(); // page 2 is asked for
		Thread[] more = new Thread[1];
		// Finds the list screen's own inner-class thread while it is inside CXTXHttpClient, that
		// is, the page-2 request blocked on the server.
		AppDriver.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(MemberActivityList.class.getName() + "$")
						&& Arrays.toString(t.getStackTrace()).contains("CXTXHttpClient"))
					more[0] = t;
			return more[0] != null;
		});
		synchronized (CXTXServer.class) { // the refresh's request starts only after page 2 is in
			// The pull starts a refresh; release then lets page 2 answer, and join waits up to 10
			// s for that thread to finish.
			AppDriver.pull(l.findViewById(R.id.memberactivity_pull_layout));
			release.countDown();
			more[0].join(10000);
			AppDriver.idle();
			assertEquals(12, list.getAdapter().getCount()); // page 2 appended, as "more" asked, though a refresh has started since
		}
		// Leaving the synchronized block lets the refresh's request run.
		AppDriver.waitFor(() -> list.getAdapter().getCount() == 11); // then the refresh's page 1 replaces the list
		// Row 9 holding 公益活动10 shows that the refreshed first page has replaced the list.
		assertEquals("公益活动10", ((ActivityInfo) list.getAdapter().getItem(9)).title);
	}

	@Test
	public void job9_reservationsWithStatus() throws Exception {
		MemberCenterActivity m = memberCentre();
		String uid = AppDriver.server().account(MOBILE).uid;
		// Books two appointments; the second is then marked with status 2 directly in the backend,
		// so it shows as 已完成 while the first stays 处理中.
		CXTXServer.getInstance().submitAppointment(1, MOBILE, "", uid);
		CXTXServer.getInstance().submitAppointment(4, MOBILE, "", uid);
		AppDriver.server().mAppointments.get(uid).get(1).put("status", 2);
		m.findViewById(R.id.member_activity_id_reserve).performClick();
		ReserveListActivity r = (ReserveListActivity) mHome.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) r.findViewById(R.id.listview);
		// Waits until at least two rows are laid out, so that texts() can read both of them.
		AppDriver.waitFor(() -> list.getChildCount() >= 2);
		// The first six texts are the first row's four fields followed by the second row's first
		// two.
		assertEquals(Arrays.asList("处理中", "维修保养", "丰田汽车4S店", "0871-63301001", "已完成", "新车预约"), AppDriver.texts(list).subList(0, 6));
	}

	@Test
	public void reservationsRefreshAfterTheFirstLoadWasCancelled() throws Exception {
		MemberCenterActivity m = memberCentre();
		String uid = AppDriver.server().account(MOBILE).uid;
		CXTXServer.getInstance().submitAppointment(1, MOBILE, "", uid);
		ReserveListActivity r;
		// the user cancels the first load's progress dialog while the server is still answering
		synchronized (AppDriver.server()) {
			m.findViewById(R.id.member_activity_id_reserve).performClick();
			r = (ReserveListActivity) mHome.getLocalActivityManager().getCurrentActivity();
			// Idling the main looper shows the progress dialog before it is cancelled.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		AppDriver.idle();
		ListView list = (ListView) r.findViewById(R.id.listview);
		// A null adapter shows that the cancelled load filled nothing in.
		assertEquals(null, list.getAdapter());
		// pulling down loads the list, and the pull header closes
		android.view.View pull = r.findViewById(R.id.reservelist_pull_layout);
		AppDriver.pull(pull);
		AppDriver.waitFor(() -> AppDriver.texts(list).contains("新车预约"));
		// A scrollY of 0 means the pull header has closed again.
		assertEquals(0, pull.getScrollY());
		// a refresh changes the shown list only on the main thread, where the list view reads it
		CXTXServer.getInstance().submitAppointment(4, MOBILE, "", uid);
		int shown = list.getAdapter().getCount();
		AppDriver.pull(pull);
		// Polls for up to 2 s (40 × 50 ms) without idling the main looper; the count must not
		// change, because the refreshed list may only be set on the main thread.
		for (int i = 0; i < 40 && list.getAdapter().getCount() == shown; i++)
			Thread.sleep(50);
		assertEquals(shown, list.getAdapter().getCount());
		// waitFor then lets the main thread apply the refresh, which adds the newly booked
		// appointment.
		AppDriver.waitFor(() -> list.getAdapter().getCount() == shown + 1);
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void emptyFieldsGiveTheirMessagesAndNothingIsStored() throws Exception {
		UserDetailInfoActivity d = detail();
		int[] rows = { R.id.user_detail_id_basic_detail_con, R.id.user_detail_id_car_detail_con, R.id.user_detail_id_phone_con,
				R.id.user_detail_id_real_info_con, R.id.user_detail_id_work_farmi_con };
		Class<?>[] screens = { EditBasicInfoActivity.class, EditCarInfoActivity.class, EditPhoneActivity.class,
				EditRealInfoActivity.class, EditWorkInfoActivity.class };
		int[] confirms = { R.id.edit_basic_confirm_btn, R.id.edit_car_confirm_btn, R.id.edit_phone_confirm_btn,
				R.id.edit_real_confirm_btn, R.id.edit_work_confirm_btn };
		// The messages follow the same order as rows, screens and confirms: one refusal for each
		// screen saved while empty.
		String[] messages = { "请输入邮箱", "请输入车牌号码", "请输入手机号码", "请选择国籍", "请输入工作单位" };
		for (int i = 0; i < rows.length; i++) {
			Activity e = open(d, rows[i], screens[i].asSubclass(Activity.class));
			e.findViewById(confirms[i]).performClick();
			AppDriver.idle();
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			// A refused save leaves the edit screen open.
			assertFalse(e.isFinishing());
		}
		// a wrong e-mail and a car model asked for before the brand are refused too
		EditBasicInfoActivity b = open(d, R.id.user_detail_id_basic_detail_con, EditBasicInfoActivity.class);
		type(b, R.id.edit_basic_email_et, "ming.example.com");
		b.findViewById(R.id.edit_basic_confirm_btn).performClick();
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		open(d, R.id.user_detail_id_car_detail_con, EditCarInfoActivity.class).findViewById(R.id.edit_car_class_con).performClick();
		assertEquals("请先选择汽车品牌", ShadowToast.getTextOfLatestToast());
		// The profile still holds exactly two keys, so none of the refused saves stored anything.
		assertEquals(2, AppDriver.server().account(MOBILE).profile.size()); // nick and photo only
	}

	@Test
	public void aWrongSmsCodeLeavesThePhoneUnchanged() throws Exception {
		EditPhoneActivity e = open(detail(), R.id.user_detail_id_phone_con, EditPhoneActivity.class);
		type(e, R.id.edit_phone_new_num_et, "13900000002");
		e.findViewById(R.id.edit_phone_get_code).performClick();
		AppDriver.waitFor(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		type(e, R.id.edit_phone_pwd_et, "123456");
		// Chooses a code that is sure to differ from the one the backend sent.
		type(e, R.id.edit_phone_code_et, "000000".equals(AppDriver.server().smsCode("13900000002")) ? "111111" : "000000");
		e.findViewById(R.id.edit_phone_confirm_btn).performClick();
		AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(e.isFinishing());
		// The account's mobile is still the original number.
		assertEquals(MOBILE, AppDriver.server().mAccounts.values().iterator().next().mobile);
	}

	@Test
	public void theMemberTabAsksALoggedOutUserToLogIn() {
		// The backend is reset and the client logged out before startApp, so the app starts with
		// no session.
		AppDriver.server().reset();
		CXTXServer.getInstance().loginOut();
		mHome = AppDriver.startApp();
		MemberCenterActivity m = tab();
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// The member content stays hidden while the login screen is started.
		assertEquals(android.view.View.GONE, m.findViewById(R.id.member_container_total).getVisibility());
	}
}
