package com.obvera.cxtx;

import android.view.ViewGroup;

import com.obvera.cxtx.ui.phone.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): runs the app from its launcher and prints the screen it reached. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		HomeActivity home = AppDriver.startApp();
		// the index tab's trends list is filled from the server's getIndexData answer
		AppDriver.waitFor(() -> ((ViewGroup) home.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.linear_listview)).getChildCount() > 0);
		AppDriver.idle();
		// The tab's activity is printed apart from HomeActivity because LocalActivityManager keeps
		// it as a separate activity inside the group.
		System.out.println("Screen: " + home.getClass().getSimpleName() + " / tab: "
				+ home.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
		// The decor view takes in the tab's window too, so this lists the texts of both screens.
		for (String text : AppDriver.texts(home.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
