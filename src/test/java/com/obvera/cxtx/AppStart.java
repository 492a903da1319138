package com.obvera.cxtx;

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
		AppDriver.waitFor(() -> AppDriver.texts(home.getWindow().getDecorView()).size() > 3);
		AppDriver.idle();
		System.out.println("Screen: " + home.getClass().getSimpleName() + " / tab: "
				+ home.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
		for (String text : AppDriver.texts(home.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
