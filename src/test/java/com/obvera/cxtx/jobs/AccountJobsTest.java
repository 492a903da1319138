/*
 * Drives the account screens the way a user would, starting the app through AppDriver. After each
 * step it checks toasts, saved preferences and the BackendServer's records. Every test first
 * resets the server and logs the CXTXServer singleton out, so no account or user carries over.
 * Helpers switch HomeActivity tabs, pop the intent the app started last and build that activity
 * from it, and type into focused fields. They also wait for a toast before clearing the toast
 * record. A next start is simulated by logging out in memory and starting the app again, with the
 * saved preferences left in place.
 */
package com.obvera.cxtx.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.AppAboutActivity;
import com.obvera.cxtx.ui.phone.AppSettingsActivity;
import com.obvera.cxtx.ui.phone.ChangePwdActivity;
import com.obvera.cxtx.ui.phone.ForgotPwdActivity;
import com.obvera.cxtx.ui.phone.HomeActivity;
import com.obvera.cxtx.ui.phone.LoginActivity;
import com.obvera.cxtx.ui.phone.RegisterActivity;
import com.obvera.cxtx.util.MD5;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: register, login, passwords, logout, settings and about, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The one phone number every test registers or logs in with.
	 */
	private static final String M = "13800000015";
	private BackendServer mServer;

	@Before
	public void setUp() {
		mServer = AppDriver.server();
		mServer.reset();
		// Only the in-memory user is cleared here; preferences written by an earlier login stay
		// unless a test changes them.
		CXTXServer.getInstance().loginOut();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static Activity tab(HomeActivity home, int id) {
		// Clicking a tab button makes HomeActivity's LocalActivityManager switch its current
		// activity. Idling the looper lets that finish before the current activity is read.
		home.findViewById(id).performClick();
		AppDriver.idle();
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** The activity the app started last, set up as the system would. */
	private static <T extends Activity> T started(Class<T> c) {
		// getNextStartedActivity pops the recorded intent, so each call consumes one start. The
		// class check fails if the app started a different screen. Building from that same intent
		// keeps its extras.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> c) {
		from.findViewById(id).performClick();
		return started(c);
	}

	/** A screen started on top of HomeActivity closed: the home screen (and its tab) resumes. */
	private static void back(HomeActivity home) {
		// Pausing and resuming the home activity is what lets its current tab refresh. The member
		// tab's user name and the More tab's rows rely on this after a login.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
	}

	/** Types into a field; the field the user types in has the focus. */
	private static void type(Activity a, int id, String s) {
		EditText e = a.findViewById(id);
		// The field is focused before typing, because a screen may read its focused view;
		// ShadowHostActivity answers that from the window.
		e.requestFocus();
		e.setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the toast, then forgets the toasts shown so far. */
	private static void sees(String toast) {
		AppDriver.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toast record makes the next sees() wait for a new toast, instead of
		// matching an older one with the same text.
		ShadowToast.reset();
	}

	private static void login(LoginActivity l, String pwd) {
		type(l, R.id.login_number_et, M);
		type(l, R.id.login_pwd_et, pwd);
		click(l, R.id.login_login_btn);
	}

	/** Logs in from the More tab's login row; the tab shows the user afterwards. */
	private static Activity loginFromMore(HomeActivity home, String pwd) {
		LoginActivity l = open(tab(home, R.id.more_layout), R.id.container_login, LoginActivity.class);
		login(l, pwd);
		// The login screen finishes only after the server answers, so this waits for that before
		// resuming the home screen.
		AppDriver.waitFor(l::isFinishing);
		back(home);
		// After the resume, the More tab shows the logged-in rows, such as the logout row that
		// logout() clicks.
		return home.getLocalActivityManager().getCurrentActivity();
	}

	private static void confirm() {
		// The positive button of the last dialog shown; the idle lets its handler finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	@Test
	public void register() {
		Activity more = tab(AppDriver.startApp(), R.id.more_layout);
		RegisterActivity r = open(more, R.id.container_register, RegisterActivity.class);
		// An empty number is rejected before any code is requested.
		type(r, R.id.register_number_et, "");
		click(r, R.id.register_get_code);
		sees("请输入手机号码");
		type(r, R.id.register_number_et, M);
		click(r, R.id.register_get_code);
		sees("验证码已发送，请注意查收");
		// Once the code is sent, the button counts down from 60.
		assertEquals("获取验证码(60)", text(r, R.id.register_get_code));
		// 12345 is not the code the server sent, so the register call fails. The real code is read
		// back from the server next.
		type(r, R.id.register_verify_et, "12345");
		type(r, R.id.register_pwd_et, "secret15");
		type(r, R.id.register_pwd_verify_et, "secret15");
		click(r, R.id.register_register_btn);
		sees("验证码错误");
		type(r, R.id.register_verify_et, mServer.smsCode(M));
		click(r, R.id.register_register_btn);
		sees("注册成功");
		assertTrue(r.isFinishing());
		// The server keeps the password as the lower-case MD5 hex of what was typed, never the
		// typed text.
		assertEquals(new MD5().getMD5ofStr("secret15").toLowerCase(), mServer.account(M).pwd);
	}

	@Test
	public void login() {
		mServer.addAccount(M, "secret15").profile.put("nick", "小王");
		HomeActivity home = AppDriver.startApp();
		Activity member = tab(home, R.id.member_center_layout);
		// Opening the member tab while logged out starts LoginActivity, which started() pops and
		// builds.
		LoginActivity l = started(LoginActivity.class);
		type(l, R.id.login_number_et, "");
		click(l, R.id.login_login_btn);
		sees("请输入手机号码");
		// secret1 differs from the registered secret15, so the server rejects it.
		login(l, "secret1");
		sees("密码错误");
		login(l, "secret15");
		AppDriver.waitFor(l::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		String uid = mServer.account(M).uid;
		assertEquals(uid, prefs().getString("uid", null));
		assertEquals(M, prefs().getString("phone", null));
		// the password is kept only as the digest the login sends, never as typed
		assertEquals(new MD5().getMD5ofStr("secret15"), prefs().getString("password", null));
		// The login also sets the push alias to the user's uid in the jpush preferences.
		assertEquals(uid, app().getSharedPreferences("jpush", 0).getString("alias", null));
		back(home);
		assertEquals("小王", text(member, R.id.merber_user_name));

		// next start: a new process has no user in memory; the saved profile logs it in
		CXTXServer.getInstance().loginOut();
		// No user is in memory, but the saved uid and phone are, so the More tab shows the number
		// as logged in.
		Activity more = tab(AppDriver.startApp(), R.id.more_layout);
		assertEquals("已登录：" + M, text(more, R.id.login_out_id_text));

		// a start more than a day later logs in again with what the login saved
		prefs().edit().putLong("last_login", System.currentTimeMillis() - 2 * 86400000L).commit();
		mServer.account(M).profile.put("nick", "老王");
		CXTXServer.getInstance().loginOut();
		AppDriver.startApp();
		AppDriver.waitFor(() -> "老王".equals(CXTXServer.getInstance().getCurrentUser().basic_info.nick));
	}

	@Test
	public void forgotAndChangePassword() {
		mServer.addAccount(M, "secret15");
		HomeActivity home = AppDriver.startApp();
		LoginActivity l = open(tab(home, R.id.more_layout), R.id.container_login, LoginActivity.class);
		ForgotPwdActivity f = open(l, R.id.container_forgot_pwd, ForgotPwdActivity.class);
		type(f, R.id.forgot_number_et, "13900000015");
		click(f, R.id.reset_confirm_btn);
		// A number with no account is refused before any password is sent.
		sees("该手机号尚未注册");
		type(f, R.id.forgot_number_et, M);
		click(f, R.id.reset_confirm_btn);
		sees("新密码已通过短信发送到您的手机");
		assertTrue(f.isFinishing());
		// The new password the server sent by SMS replaces secret15, as the failed old-password
		// check below shows.
		String sent = mServer.newPassword(M);
		login(l, sent);
		AppDriver.waitFor(l::isFinishing);
		back(home);

		// After back(), the current tab is More, and it now holds the change-password row.
		ChangePwdActivity c = open(home.getLocalActivityManager().getCurrentActivity(), R.id.container_change_pwd,
				ChangePwdActivity.class);
		type(c, R.id.changepwd_old_pwd_et, "secret15");
		type(c, R.id.changepwd_new_pwd_et, "newpwd15");
		type(c, R.id.changepwd_confirm_pwd_et, "newpwd15");
		click(c, R.id.changepwd_confirm_btn);
		sees("原密码错误");
		type(c, R.id.changepwd_old_pwd_et, sent);
		click(c, R.id.changepwd_confirm_btn);
		sees("密码修改成功");
		assertTrue(c.isFinishing());

		// A fresh login screen, built directly, shows that the password sent earlier no longer
		// works once it has been changed.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(next, sent);
		sees("密码错误");
		login(next, "newpwd15");
		AppDriver.waitFor(next::isFinishing);
	}

	@Test
	public void logout() {
		mServer.addAccount(M, "secret15");
		HomeActivity home = AppDriver.startApp();
		Activity more = loginFromMore(home, "secret15");
		click(more, R.id.container_login_out);
		// Logging out asks first; nothing is cleared until the positive button is clicked.
		assertEquals("确定要退出登录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertNull(CXTXServer.getInstance().getCurrentUser());
		assertNull(prefs().getString("uid", null));
		// Logging out opens the login screen, and a later visit to the member tab opens it again,
		// since no user is set.
		started(LoginActivity.class);
		tab(home, R.id.member_center_layout);
		started(LoginActivity.class);

		// next start: no user is restored
		more = tab(AppDriver.startApp(), R.id.more_layout);
		assertEquals(View.VISIBLE, more.findViewById(R.id.container_login).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.container_login_out).getVisibility());
	}

	@Test
	public void settingsAndAbout() {
		mServer.addAccount(M, "secret15");
		HomeActivity home = AppDriver.startApp();
		// Waits until the index data has been cached as a file, so that clearing the cache below
		// has something to delete.
		AppDriver.waitFor(() -> Arrays.asList(app().fileList()).contains("index_cache"));
		Activity more = loginFromMore(home, "secret15");
		AppSettingsActivity s = open(more, R.id.container_setting, AppSettingsActivity.class);
		assertEquals("自动登录已开启", text(s, R.id.settings_login_option_comment));
		click(s, R.id.settings_login_auto_checkbox);
		assertEquals("自动登录已关闭", text(s, R.id.settings_login_option_comment));
		// Turning auto-login off also drops the saved uid at once.
		assertNull(prefs().getString("uid", null));

		SharedPreferences push = app().getSharedPreferences("jpush", 0);
		click(s, R.id.settings_push_auto_checkbox);
		// Stopping push marks the jpush preferences stopped and saves push as false. Turning it
		// back on clears the stopped mark.
		assertTrue(push.getBoolean("stopped", false) && !prefs().getBoolean("push", true));
		click(s, R.id.settings_push_auto_checkbox);
		assertFalse(push.getBoolean("stopped", true));

		click(s, R.id.settings_clear_cache_con);
		confirm();
		// Confirming the clear-cache dialog deletes the index_cache file.
		assertFalse(Arrays.asList(app().fileList()).contains("index_cache"));

		AppAboutActivity a = open(more, R.id.container_about, AppAboutActivity.class);
		assertEquals("版本：1.0", text(a, R.id.id_app_version));

		// next start: a new process has no user in memory, and auto-login is off
		CXTXServer.getInstance().loginOut();
		more = tab(AppDriver.startApp(), R.id.more_layout);
		// With auto-login off, nothing was saved, so the new start has no user and the login row
		// shows.
		assertNull(CXTXServer.getInstance().getCurrentUser());
		assertEquals(View.VISIBLE, more.findViewById(R.id.container_login).getVisibility());
	}

	@Test
	public void theFormsCheckTheirFieldsBeforeAsking() {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A ten-digit number fails the format check. The order of toasts below shows that an empty
		// code is reported before a bad number, and mismatched passwords before a bad number.
		type(r, R.id.register_number_et, "1380000001");
		type(r, R.id.register_verify_et, "123456");
		type(r, R.id.register_pwd_et, "a");
		type(r, R.id.register_pwd_verify_et, "b");
		click(r, R.id.register_register_btn);
		sees("两次输入的密码不一致");
		type(r, R.id.register_pwd_verify_et, "a");
		click(r, R.id.register_register_btn);
		sees("手机号码格式不正确");
		type(r, R.id.register_verify_et, "");
		click(r, R.id.register_register_btn);
		sees("请输入验证码");

		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The number is typed but the password is empty, so the password toast comes first.
		login(l, "");
		sees("请输入密码");

		ChangePwdActivity c = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		type(c, R.id.changepwd_new_pwd_et, "a");
		click(c, R.id.changepwd_confirm_btn);
		// The confirm field is still empty, so new and confirm differ even though the old password
		// is blank too.
		sees("两次输入的密码不一致");
		type(c, R.id.changepwd_confirm_pwd_et, "a");
		click(c, R.id.changepwd_confirm_btn);
		sees("请输入旧密码");
		// None of these forms reached the server: no account was made and no SMS code was stored
		// for the bad number.
		assertTrue(mServer.mAccounts.isEmpty() && mServer.smsCode("1380000001") == null);
	}

	@Test
	public void withAutoLoginOffALoginSavesNoProfileButSetsTheAlias() {
		mServer.addAccount(M, "secret15");
		// Turning auto-login off before logging in means the profile is not saved, yet the push
		// alias is still set to the uid.
		prefs().edit().putBoolean("auto", false).commit();
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(l, "secret15");
		AppDriver.waitFor(l::isFinishing);
		assertNull(prefs().getString("uid", null));
		assertEquals(mServer.account(M).uid, app().getSharedPreferences("jpush", 0).getString("alias", null));
	}
}
