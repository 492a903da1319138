package com.obvera.cxtx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvera.cxtx.server.BackendServer;
import com.obvera.cxtx.ui.phone.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a user would: from the manifest's launcher intent, with the backend replacement running. */
public class AppDriver {

	public static BackendServer server() {
		return BackendServer.start();
	}

	/** Launches the launcher activity, lets the splash hand over, and returns the home screen it starts. */
	public static HomeActivity startApp() {
		server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity boot = Robolectric.buildActivity(launchClass(launch), launch).setup().get();
		Intent next = null;
		// Workers run in real time, so each round sleeps 50 ms and runs 100 ms of looper time; 100
		// rounds before giving up.
		for (int i = 0; i < 100 && next == null; i++) {
			pause(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(boot).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the splash did not hand over");
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle();
		return home;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launchClass(Intent launch) {
		try {
			// The launch intent comes from the manifest and names the launcher activity's class.
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets worker threads and the main looper finish what they started. */
	public static void idle() {
		// Five rounds of 30 ms, so work a thread posts after one round runs in the next.
		for (int i = 0; i < 5; i++) {
			pause(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits (up to 10 s) until the condition holds, idling the main looper meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		// 200 rounds of 50 ms make the 10 s.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			pause(50);
		}
		throw new AssertionError("timed out");
	}

	/** The texts of the visible text views under a view, in screen order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** A finger pulls the view down by three header heights and lets go. */
	public static void pull(View v) {
		// A 50 px header gives 150 px in moves of 10 px from y 20 to 170; halved by the pull, 75
		// px reaches past the header and releases into a refresh.
		int distance = 3 * v.getResources().getDimensionPixelSize(R.dimen.updatebar_height);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 20; y <= 20 + distance; y += 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20 + distance, 0));
	}

	/** The user taps the cancel button of the progress dialog on screen. */
	public static void cancelProgress() {
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		if (!progress.isShowing()) {
			throw new AssertionError("no progress dialog on screen");
		}
		// The progress dialog's cancel is its positive button.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running worker threads (the screens' anonymous Thread classes) of that class. */
	public static List<Thread> workers(Class<?> owner) {
		List<Thread> l = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(owner.getName() + "$"))
				l.add(t);
		return l;
	}

	/** Waits for the worker threads of that class to end, without running the main looper. */
	public static void workersDone(Class<?> owner) throws InterruptedException {
		// 200 rounds of 50 ms; results the workers post stay queued on the main looper.
		for (int i = 0; i < 200 && !workers(owner).isEmpty(); i++)
			Thread.sleep(50);
		if (!workers(owner).isEmpty()) {
			throw new AssertionError("worker threads still running");
		}
	}

	/** Holds every answer of the server (it answers under its own lock) until the latch is counted down. */
	public static CountDownLatch holdServer() throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		new Thread(() -> {
			// While this thread holds the server's lock, answers wait; the held latch makes sure
			// the lock is taken before this returns. Counting down the returned latch lets them
			// go.
			synchronized (server()) {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		return release;
	}

	/** A page is on its way: till the main thread takes the answer, what the list's adapter shows must not change. */
	public static void pageOnItsWay(ListView l) throws Exception {
		int shown = l.getAdapter().getCount();
		// Waits up to 250 rounds of 20 ms for the answer to be queued on the main thread, then 300
		// ms more without running the looper.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20); // until the page's answer waits on the main thread
		Thread.sleep(300);
		if (shown != l.getAdapter().getCount()) {
			throw new AssertionError("the adapter's content changed off the main thread");
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
		}
	}
}
