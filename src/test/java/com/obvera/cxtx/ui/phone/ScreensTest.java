/*
 * Starts the member detail, edit work info, order detail and order confirm screens from the
 * intents their callers build, and runs the update service, all against the backend held by
 * AppDriver. login resets that backend, adds one account and logs in through the shared
 * CXTXServer. Each test waits on AppDriver.waitFor for a visible condition before asserting,
 * instead of asserting right after start. Results between screens and started services are passed
 * along by hand through Robolectric shadows.
 */
package com.obvera.cxtx.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.util.UpdateService;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The member detail, order detail, order confirm screens and the update service, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String MOBILE = "13800000001";

	private static String login() throws Exception {
		BackendServer server = AppDriver.server();
		// The reset makes the submitted order the first item of downOrderList in the order-detail
		// test.
		server.reset();
		server.addAccount(MOBILE, "123456");
		return CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("123456")).basic_info.uid;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The intent names the class explicitly and carries the given extras. setup() takes the screen
	 * through create, start and resume.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent extras) {
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtras(extras)).setup().get();
	}

	@Test
	public void anEditReloadsTheDetailAndIsReturned() throws Exception {
		String uid = login();
		UserDetailInfoActivity a = start(UserDetailInfoActivity.class, new Intent().putExtra("uid", uid));
		AppDriver.waitFor(() -> text(a, R.id.user_detail_id_phone).equals(MOBILE));

		// The click starts EditWorkInfoActivity. Its intent is captured so the edit screen can be
		// built from exactly what the detail screen sent.
		a.findViewById(R.id.user_detail_id_work_farmi_con).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		EditWorkInfoActivity e = Robolectric.buildActivity(EditWorkInfoActivity.class, edit).setup().get();
		((EditText) e.findViewById(R.id.edit_work_area_et)).setText("上海");
		((TextView) e.findViewById(R.id.income_comment)).setText("5-10万元");
		e.findViewById(R.id.edit_work_confirm_btn).performClick();
		AppDriver.waitFor(e::isFinishing);
		// Robolectric does not pass results between screens by itself. receiveResult hands the
		// editor's result code and data to the detail screen's onActivityResult.
		shadowOf(a).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());

		// The detail screen must reload and show the new area. It must also set RESULT_OK so that
		// its own caller learns of the edit.
		AppDriver.waitFor(() -> text(a, R.id.user_detail_id_work_area).equals("上海"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void orderDetailShowsTheSubmittedOrder() throws Exception {
		String uid = login();
		// Price 299 × count 2 gives the total 598, which the screen shows as "¥598.0".
		CXTXServer.getInstance().submitOrder("2001", "高清行车记录仪", "1", "标准版", 299, 2, 598);
		OrderItem item = CXTXServer.getInstance().downOrderList(uid, 1, 10).get(0);
		OrderDetailActivity a = start(OrderDetailActivity.class, new Intent().putExtra("item", item));
		AppDriver.waitFor(() -> text(a, R.id.order_detail_order_id).equals(item.order_id));
		assertEquals("高清行车记录仪", text(a, R.id.order_detail_name));
		assertEquals("¥598.0", text(a, R.id.order_detail_total_price));
	}

	@Test
	public void payingLeavesTheOrderUnpaid() {
		// The item is built by hand, so this test needs no login or backend data.
		ShoppingCarItem item = new ShoppingCarItem();
		item.name = "高清行车记录仪";
		item.price = 299;
		item.number = 1;
		item.total_price = 299;
		OrderConfirmActivity a = start(OrderConfirmActivity.class, new Intent().putExtra("item", item).putExtra("id", "1"));
		// Submitting must end with the unpaid-order toast while the screen stays open.
		a.findViewById(R.id.submit_order).performClick();
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付未完成，订单尚未付款！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void anUpdateIsDownloadedAndOfferedForInstall() throws Exception {
		// External storage is reported as mounted before the service writes the downloaded file
		// checked at the end.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackendServer server = AppDriver.server();
		server.reset();
		// This app_versions entry is what makes the app at start-up show the update dialog waited
		// for below.
		server.mData.getJSONArray("app_versions").put(new JSONObject().put("type", 3).put("version", 9.0)
				.put("release_log", "新版本").put("url", "data/cxtx.apk"));
		HomeActivity home = AppDriver.startApp();
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Intent service = shadowOf(home).getNextStartedService();
		// Robolectric does not run started services. The captured intent is built into the
		// service, and onStartCommand is run with flags 0 and startId 1.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);

		// The install screen is started from the application context with the APK MIME type. Its
		// data path is the downloaded file, which must not be empty.
		AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}
}
