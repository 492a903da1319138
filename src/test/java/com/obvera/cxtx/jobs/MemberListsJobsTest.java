/*
 * Robolectric tests of the member centre's lists (favourites, coupons, cart, orders, member
 * activities) and of the VIP screen. login runs before each test: it resets the backend, registers
 * one account, starts the app and logs in, so every test begins at the home screen with a
 * logged-in user whose uid is in mUid. Each test seeds data through CXTXServer calls, or by
 * editing mServer's maps, before it opens an entry with open(), which returns the activity the
 * tab's group then shows. rows() leaves out footers, so counts are data rows only. confirm()
 * answers the latest question dialog and clears it, so the next confirm() waits for a new one.
 */
package com.obvera.cxtx.jobs;

import static com.obvera.cxtx.AppDriver.texts;
import static com.obvera.cxtx.AppDriver.pageOnItsWay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvera.cxtx.AppDriver;
import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.HomeActivity;
import com.obvera.cxtx.ui.phone.MemberCenterActivity;
import com.obvera.cxtx.ui.phone.MyVipActivity;
import com.obvera.cxtx.ui.phone.OrderConfirmActivity;
import com.obvera.cxtx.ui.phone.OrderDetailActivity;
import com.obvera.cxtx.ui.phone.ProductDetailActivity;
import com.obvera.cxtx.ui.phone.ShoppingActivity;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.util.MD5;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-14: the member centre's lists (favourites, coupons, cart, orders) and the VIP card, entered from the member tab. */
@RunWith(RobolectricTestRunner.class)
public class MemberListsJobsTest {
	/**
	 * A mobile separate from MemberJobsTest's account.
	 */
	private static final String MOBILE = "13800000017";
	private BackendServer mServer;
	private String mUid;
	private HomeActivity mHome;

	@Before
	public void login() throws Exception {
		mServer = AppDriver.server();
		mServer.reset();
		// The new account's uid is the owner id passed when seeding favourites, coupons and carts,
		// and the key for the backend's per-user maps.
		mUid = mServer.addAccount(MOBILE, "secret1").uid;
		mHome = AppDriver.startApp();
		// The password is sent as the MD5 of the one registered above.
		CXTXServer.getInstance().userLogin(MOBILE, 1, new MD5().getMD5ofStr("secret1"));
	}

	/** Member tab, then the member centre's entry: returns the screen the group shows. */
	private Activity open(int entry) {
		mHome.findViewById(R.id.member_center_layout).performClick();
		// Entry 0 means the member centre itself, without clicking any list.
		if (entry == 0)
			return child();
		child().findViewById(entry).performClick();
		// Idling lets the group switch to the entry's screen before the child is read.
		AppDriver.idle();
		return child();
	}

	private Activity child() {
		return mHome.getLocalActivityManager().getCurrentActivity();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static int rows(ListView l) {
		// No adapter counts as 0; footers are subtracted, so 10 rows plus the "查看更多" footer give
		// an adapter count of 11 but rows 10.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Confirms the latest question (a progress dialog is an AlertDialog too: skip it). */
	private static void confirm() {
		// The question may appear only after a load, so this waits. ProgressDialog extends
		// AlertDialog, so a loading dialog has to be skipped.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Resetting stops a later confirm() from clicking this same dialog again.
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(ListView l, int position) {
		// Calls the long-click listener directly with a null view; holdDown covers the real touch
		// path.
		l.getOnItemLongClickListener().onItemLongClick(l, null, position, position);
	}

	private static void tap(ListView l, int position) {
		// The row view is built from the adapter, so the position need not be on screen.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	private static Intent started(Activity a) {
		// Consumes the next started intent, or returns null when none is queued, which aCart test
		// uses to show that no item was opened.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void job10Favourites() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		c.favorite("1001", 1, 1, mUid);
		c.favorite("1002", 1, 1, mUid);
		c.favorite("2001", 2, 1, mUid);
		c.favorite("2003", 2, 1, mUid);
		Activity fav = open(R.id.member_activity_id_fav);
		AppDriver.waitFor(() -> rows(list(fav)) == 2);
		// Each shop row gives its name and then its location.
		assertEquals(Arrays.asList("宝马汽车展厅", "1F A108", "丰田汽车4S店", "1F A101"), texts(list(fav)));

		// Deleting row 0 leaves only 丰田汽车4S店.
		longPress(list(fav), 0);
		confirm();
		AppDriver.waitFor(() -> rows(list(fav)) == 1);
		assertEquals("丰田汽车4S店", texts(list(fav)).get(0));
		// the middle segment has no list of its own: clearing there finds nothing to clear
		((ViewGroup) fav.findViewById(R.id.segment_bar)).getChildAt(1).performClick();
		// Clearing on the middle segment finds nothing and is refused with a toast.
		fav.findViewById(R.id.favorite_delete).performClick();
		assertEquals("列表已经为空！", ShadowToast.getTextOfLatestToast());

		((ViewGroup) fav.findViewById(R.id.segment_bar)).getChildAt(2).performClick();
		// Switching to the third segment loads the products that were added with 2 as the second
		// argument.
		AppDriver.waitFor(() -> rows(list(fav)) == 2 && texts(list(fav)).contains("高清行车记录仪"));
		// a product shows its price as the product lists do: its lowest option's
		assertEquals(Arrays.asList("车载空气净化器", "¥399.0", "高清行车记录仪", "¥299.0"), texts(list(fav)));
		fav.findViewById(R.id.favorite_delete).performClick();
		confirm();
		AppDriver.waitFor(() -> "清除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list(fav)));
		// Only shop 1001 is left in the backend, so the clear touched only the product segment.
		List<JSONObject> left = mServer.mFavorites.get(mUid);
		assertEquals(1, left.size());
		assertEquals("1001", left.get(0).getString("id"));
		// a second clear of the empty list is refused before any request
		fav.findViewById(R.id.favorite_delete).performClick();
		// The refusal comes from the empty list itself, before any request is made.
		assertEquals("列表已经为空！", ShadowToast.getTextOfLatestToast());
	}

	/** A favourite that another session has removed meanwhile: the server refuses its delete, and the user is told. */
	@Test
	public void aRefusedFavouriteDeleteIsTold() throws Exception {
		CXTXServer.getInstance().favorite("1001", 1, 1, mUid);
		Activity fav = open(R.id.member_activity_id_fav);
		AppDriver.waitFor(() -> rows(list(fav)) == 1);
		// The favourite is removed in the backend while the screen still shows it.
		CXTXServer.getInstance().favorite("1001", 1, 2, mUid); // removed elsewhere
		longPress(list(fav), 0);
		confirm();
		AppDriver.waitFor(() -> "该收藏不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The refused delete leaves the row in place.
		assertEquals(1, rows(list(fav)));
	}

	@Test
	public void favouritesLoadMoreAfterADeleteShowsEachOnce() throws Exception {
		// Eleven products make a full page of 10 plus one more on page 2.
		for (int i = 1; i <= 11; i++)
			CXTXServer.getInstance().favorite(String.valueOf(2000 + i), 2, 1, mUid);
		Activity fav = open(R.id.member_activity_id_fav);
		((ViewGroup) fav.findViewById(R.id.segment_bar)).getChildAt(2).performClick();
		// Checking the first title as well makes sure the product segment, and not a stale list,
		// is shown.
		AppDriver.waitFor(() -> rows(list(fav)) == 10 && titles(list(fav)).get(0).equals("汽车保养套餐"));
		longPress(list(fav), 0);
		confirm();
		// After the delete, 9 rows remain and the backend holds 10 products.
		AppDriver.waitFor(() -> rows(list(fav)) == 9);
		// the "more" footer stays after the delete; the partial page asks for page 1 again
		list(fav).getAdapter().getView(9, null, list(fav)).performClick();
		pageOnItsWay(list(fav));
		AppDriver.waitFor(() -> titles(list(fav)).contains("高清行车记录仪"));
		AppDriver.idle();
		List<String> titles = titles(list(fav));
		assertEquals(10, titles.size());
		// The set has the same size as the list, so no product is shown twice.
		assertEquals(10, new HashSet<String>(titles).size());
		assertEquals("倒车影像", titles.get(0));
	}

	private static List<String> titles(ListView l) {
		List<String> t = new java.util.ArrayList<String>();
		// Only data rows are cast; the footer is left out through rows().
		for (int i = 0; i < rows(l); i++)
			t.add(((com.obvera.cxtx.unit.Favorite) l.getAdapter().getItem(i)).title);
		return t;
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void favouriteSegmentsOnADenseScreen() {
		ViewGroup bar = (ViewGroup) open(R.id.member_activity_id_fav).findViewById(R.id.segment_bar);
		// The middle segment is hidden on this screen.
		assertEquals(android.view.View.GONE, bar.getChildAt(1).getVisibility());
		// the segments' text is the bar's text size, scaled once
		assertEquals(bar.getResources().getDimension(R.dimen.segement_bar_text_size), ((TextView) bar.getChildAt(0)).getTextSize(), 0.01F);
	}

	@Test
	public void job11Coupons() throws Exception {
		CXTXServer.getInstance().updateCouponStatus("3001", 2, mUid);
		CXTXServer.getInstance().updateCouponStatus("3002", 1, mUid);
		// Three coupon rows are expected from these two status updates.
		Activity coupons = open(R.id.member_activity_id_coupon);
		AppDriver.waitFor(() -> rows(list(coupons)) == 3);
		List<String> t = texts(list(coupons));
		assertEquals(Arrays.asList("车品汇精品店", "汽车精品满500减50", "2030-12-31", "券号：", "3002-00003"), t.subList(0, 5));
		assertEquals("精致洗车八折券", t.get(6));
		// The back button returns the group to the member centre.
		coupons.findViewById(R.id.couponlist_back).performClick();
		assertTrue(child() instanceof MemberCenterActivity);
	}

	@Test
	public void job12CartToOrderAndPay() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		c.updateShoppingCart("2001", 1, "高清行车记录仪", 1, "标准版", 299, 1, 299, "prod_1.png", mUid);
		c.updateShoppingCart("2003", 1, "车载空气净化器", 1, "标准款", 399, 1, 399, "prod_3.png", mUid);
		c.updateShoppingCart("2006", 1, "精致洗车", 2, "SUV", 60, 1, 60, "prod_6.png", mUid);
		Activity cart = open(R.id.member_activity_id_shopping);
		AppDriver.waitFor(() -> rows(list(cart)) == 3);
		// The first row is the car wash option: its name, option and a total of 60.
		assertEquals(Arrays.asList("精致洗车", "SUV", "合计：¥60.0"), texts(list(cart)).subList(0, 3));

		longPress(list(cart), 1);
		confirm();
		AppDriver.waitFor(() -> rows(list(cart)) == 2);
		assertEquals(2, mServer.mCarts.get(mUid).size());
		assertTrue(!texts(list(cart)).contains("车载空气净化器"));

		tap(list(cart), 0);
		// Tapping row 0 (the car wash at 60) opens the purchase screen.
		ShoppingActivity buy = Robolectric.buildActivity(ShoppingActivity.class, started(cart)).setup().get();
		EditText count = (EditText) buy.findViewById(R.id.count_edit);
		// An empty count is refused with the minimum-quantity toast.
		count.setText("");
		buy.findViewById(R.id.confirm_buy).performClick();
		assertEquals("购买数量至少为1", ShadowToast.getTextOfLatestToast());
		count.setText("3");
		// A count of 3 at 60 each gives a total of 180.0.
		assertTrue(text(buy, R.id.total_price).contains("180.0"));
		buy.findViewById(R.id.confirm_buy).performClick();
		confirm();
		// The order is stored with count 3 and total 180, and keeps status 1 until a payment
		// completes.
		JSONObject order = mServer.mOrders.get(mUid).get(0);
		assertEquals(3, order.getInt("count"));
		assertEquals(180.0, order.getDouble("total_price"), 0.001);
		assertEquals(1, order.getInt("status"));

		OrderConfirmActivity pay = Robolectric.buildActivity(OrderConfirmActivity.class, started(buy)).setup().get();
		assertTrue(text(pay, R.id.total_price).contains("180.0"));
		pay.findViewById(R.id.submit_order).performClick();
		// The payment does not complete, so the order's status stays 1.
		AppDriver.waitFor(() -> "支付未完成，订单尚未付款！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, order.getInt("status"));

		// Clearing the cart leaves no adapter, and reopening the screen reports an empty cart.
		cart.findViewById(R.id.shoppingcar_delete).performClick();
		confirm();
		AppDriver.waitFor(() -> list(cart).getAdapter() == null);
		assertTrue(mServer.mCarts.get(mUid).isEmpty());
		Activity empty = open(R.id.member_activity_id_shopping);
		AppDriver.waitFor(() -> "购物车为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list(empty)));

		// on the same screen, what is added from a product later shows on a pull: after the empty
		// answer, after clearing the cart and after deleting its last item
		addFromProduct("2002");
		pull(empty, R.id.shoppingcar_pull_layout);
		AppDriver.waitFor(() -> rows(list(empty)) == 1);
		empty.findViewById(R.id.shoppingcar_delete).performClick();
		confirm();
		AppDriver.waitFor(() -> list(empty).getAdapter() == null);
		addFromProduct("2003");
		pull(empty, R.id.shoppingcar_pull_layout);
		AppDriver.waitFor(() -> rows(list(empty)) == 1);
		assertEquals("车载空气净化器", texts(list(empty)).get(0));
		longPress(list(empty), 0);
		confirm();
		AppDriver.waitFor(() -> list(empty).getAdapter() == null);
		addFromProduct("2001");
		pull(empty, R.id.shoppingcar_pull_layout);
		AppDriver.waitFor(() -> rows(list(empty)) == 1);
		assertEquals("高清行车记录仪", texts(list(empty)).get(0));
		// a delete the server refuses (the item went from another device) is told
		mServer.mCarts.get(mUid).clear();
		longPress(list(empty), 0);
		confirm();
		AppDriver.waitFor(() -> "购物车中没有该商品".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Adds a product (its cheapest option) to the cart from its detail screen. */
	private static void addFromProduct(String id) {
		// The product screen is built directly from an intent carrying the product id.
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		AppDriver.waitFor(() -> text(detail, R.id.name).length() > 0);
		detail.findViewById(R.id.shopping_car).performClick();
		AppDriver.waitFor(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// The toast is reset so the next waitFor sees only a new toast.
		ShadowToast.reset();
		detail.finish();
	}

	/** Pulls the list down past its header, as a finger does to refresh it. */
	private static void pull(Activity a, int layout) {
		AppDriver.pull(a.findViewById(layout));
	}

	/** Opens a list of the member centre while its first answer is held, and cancels the loading dialog. */
	private Activity openCancelled(int entry) {
		Activity member = open(0);
		AppDriver.idle();
		// Holding the server's monitor keeps the first answer pending while the loading dialog's
		// button is clicked.
		synchronized (mServer) {
			member.findViewById(entry).performClick();
			AppDriver.idle();
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppDriver.idle();
		return child();
	}

	/** A first load that the user cancelled leaves each list to a pull, which loads it. */
	@Test
	public void aCancelledFirstLoadLeavesTheListToAPull() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		c.updateCouponStatus("3001", 1, mUid);
		c.submitOrder("2006", "精致洗车", "1", "轿车", 40, 1, 40);
		c.updateShoppingCart("2003", 1, "车载空气净化器", 1, "标准款", 399, 1, 399, "prod_3.png", mUid);
		c.favorite("1001", 1, 1, mUid);
		// Each triple holds the list's entry, its pull layout and the row count expected after the
		// pull.
		int[][] lists = { { R.id.member_activity_id_coupon, R.id.couponlist_pull_layout, 1 },
				{ R.id.member_activity_id_book, R.id.booklist_pull_layout, 1 },
				{ R.id.member_activity_id_shopping, R.id.shoppingcar_pull_layout, 1 },
				{ R.id.member_activity_id_fav, R.id.shop_pull_layout, 1 },
				{ R.id.member_container_activity, R.id.memberactivity_pull_layout, 4 } };
		for (int[] l : lists) {
			Activity a = openCancelled(l[0]);
			assertEquals(0, rows(list(a)));
			pull(a, l[1]);
			AppDriver.waitFor(() -> rows(list(a)) == l[2]);
		}
	}

	/** A full cart page offers the next; a long press deletes its item alone, and page 1 then replaces the list. */
	@Test
	public void aFullCartPageLoadsTheNextPageAndADeleteReloadsPageOne() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		// Eleven id and option pairs; repeating an id with a different option makes a separate
		// cart item.
		String[][] items = { { "2001", "1" }, { "2001", "2" }, { "2002", "1" }, { "2003", "1" }, { "2006", "1" },
				{ "2006", "2" }, { "2007", "1" }, { "2009", "1" }, { "2010", "1" }, { "2012", "1" }, { "2004", "1" } };
		for (String[] i : items)
			c.updateShoppingCart(i[0], 1, null, Integer.parseInt(i[1]), null, 0, 1, 0, null, mUid);
		Activity cart = open(R.id.member_activity_id_shopping);
		AppDriver.waitFor(() -> rows(list(cart)) == 10);
		// The footer sits at position 10, just after the 10 data rows.
		list(cart).getAdapter().getView(10, null, list(cart)).performClick(); // the footer "查看更多"
		AppDriver.waitFor(() -> rows(list(cart)) >= 11);
		AppDriver.idle();
		Set<String> options = new HashSet<String>();
		for (int i = 0; i < rows(list(cart)); i++) {
			ShoppingCarItem item = (ShoppingCarItem) list(cart).getAdapter().getItem(i);
			options.add(item.id + "/" + item.sub_type_index);
		}
		assertEquals(11, rows(list(cart)));
		// Eleven distinct id and option keys show that page 2 repeated nothing from page 1.
		assertEquals(11, options.size());

		String first = texts(list(cart)).get(0);
		// A real touch long press is used here, to check that it does not also open the item.
		holdDown(list(cart), 0);
		confirm();
		// Waits until the backend holds 10 items and the list has left its 11 rows.
		AppDriver.waitFor(() -> mServer.mCarts.get(mUid).size() == 10 && rows(list(cart)) != 11);
		AppDriver.idle();
		// Page 1 has replaced the list, so 10 rows are shown.
		assertEquals(10, rows(list(cart)));
		assertTrue(!texts(list(cart)).contains(first));
		assertTrue(started(cart) == null); // the long press opened no item
	}

	/** A long press on a row, as a finger holds it. */
	private static void holdDown(ListView l, int position) {
		// Child views are indexed from the first visible position, not from the adapter.
		View row = l.getChildAt(position - l.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock past the long-press and tap timeouts fires the long press before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** All ten coupons a user may have make a full page: the next page adds nothing and ends the list. */
	@Test
	public void aFullCouponPageAsksForTheNextPage() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		c.updateCouponStatus("3001", 3, mUid);
		c.updateCouponStatus("3002", 2, mUid);
		c.updateCouponStatus("3003", 2, mUid);
		c.updateCouponStatus("3004", 1, mUid);
		c.updateCouponStatus("3005", 2, mUid);
		Activity coupons = open(R.id.member_activity_id_coupon);
		// The coupons fill exactly one page of 10.
		AppDriver.waitFor(() -> rows(list(coupons)) == 10);
		list(coupons).getAdapter().getView(10, null, list(coupons)).performClick(); // the footer "查看更多"
		// The footer is removed once the next page adds nothing.
		AppDriver.waitFor(() -> list(coupons).getFooterViewsCount() == 0);
		AppDriver.idle();
		assertEquals(10, rows(list(coupons)));
	}

	@Test
	public void job13OrdersAndDetail() throws Exception {
		CXTXServer c = CXTXServer.getInstance();
		c.submitOrder("2001", "高清行车记录仪", "1", "标准版", 299, 2, 598);
		c.submitOrder("2006", "精致洗车", "1", "轿车", 40, 1, 40);
		// The order at index 1 of the backend's list is marked paid; it is the one the list shows
		// second, and tapping row 1 opens it.
		JSONObject paid = mServer.mOrders.get(mUid).get(1).put("status", 2).put("alipay_order_id", "PAY8001").put("pay_time", "2024-05-01 10:00:00");
		Activity orders = open(R.id.member_activity_id_book);
		AppDriver.waitFor(() -> rows(list(orders)) == 2);
		// Orders are shown newest first, with totals to two decimals and a status text.
		assertEquals(Arrays.asList("精致洗车", "轿车", "数量：1", "合计：¥40.00", "待付款",
				"高清行车记录仪", "标准版", "数量：2", "合计：¥598.00", "已付款"), texts(list(orders)));

		tap(list(orders), 1);
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, started(orders)).setup().get();
		String id = paid.getString("order_id");
		AppDriver.waitFor(() -> text(d, R.id.order_detail_order_id).equals(id));
		assertTrue(text(d, R.id.order_detail_order_zhifubao_id).contains("PAY8001"));
		assertTrue(text(d, R.id.order_detail_pay_time).contains("2024-05-01 10:00:00"));
	}

	@Test
	public void job14MyVip() throws Exception {
		BackendServer.Account a = mServer.account(MOBILE);
		// With 1500 experience the class reads 银牌会员, and the bar runs to 3000 with progress at
		// 1500.
		a.experience = 1500;
		a.points = 1200;
		MemberCenterActivity m = (MemberCenterActivity) open(0);
		m.findViewById(R.id.member_activity_id_vip).performClick();
		MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class, started(m)).setup().get();
		AppDriver.waitFor(() -> text(vip, R.id.vip_score).equals("1200"));
		assertEquals("NO." + mUid, text(vip, R.id.member_id));
		assertEquals("银牌会员", text(vip, R.id.vip_user_class_text));
		ProgressBar bar = (ProgressBar) vip.findViewById(R.id.vip_user_life_bar);
		assertEquals(Arrays.asList(3000, 1500), Arrays.asList(bar.getMax(), bar.getProgress()));
		assertEquals(Arrays.asList("我的特权", "会员积分累计", "洗车九折", "免费停车1小时"), texts(vip.findViewById(R.id.vip_list_con)));

		TextView howTo = (TextView) vip.findViewById(R.id.vip_score_howto);
		((Spanned) howTo.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(howTo);
		// The clickable span starts an ACTION_VIEW intent. The test then fetches its URL and
		// checks that the page mentions points (积分).
		Intent browse = started(vip);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		try (InputStream in = new URL(browse.getDataString()).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("积分"));
		}
	}

	/** A full page of orders offers more; the next page follows it without repeating the first. */
	@Test
	public void aFullPageLoadsTheNextPage() throws Exception {
		// Twelve orders: a first page of 10 and a second page of 2.
		for (int i = 0; i < 12; i++)
			CXTXServer.getInstance().submitOrder("2006", "精致洗车", "1", "轿车", 40, 1, 40);
		Activity orders = open(R.id.member_activity_id_book);
		AppDriver.waitFor(() -> rows(list(orders)) == 10);
		list(orders).getAdapter().getView(10, null, list(orders)).performClick(); // the footer "查看更多"
		AppDriver.waitFor(() -> rows(list(orders)) >= 12);
		AppDriver.idle();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < rows(list(orders)); i++)
			ids.add(((OrderItem) list(orders).getAdapter().getItem(i)).order_id);
		assertEquals(12, rows(list(orders)));
		// Twelve distinct order ids mean that the second page did not repeat the first.
		assertEquals(12, ids.size());
	}
}
