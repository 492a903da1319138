/*
 * Writes a crash report for an uncaught exception, then passes the exception to whatever handler
 * was the default when this object was built. The report opens with a version and timestamp line
 * only when Config.app_version is set. It continues with the exception text and one
 * file/method(line) line per stack frame. The report is appended to cxtx_log_report.log at the
 * external storage root when that storage is mounted.
 */
package com.obvera.cxtx.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private File mFileObject;
	private Thread.UncaughtExceptionHandler defaultUEH;

	public MyUncaughtExceptionHandler() {
		// Captures whichever handler is the default at this moment; the call at the end relies on
		// one having been set.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		StringBuffer sb = new StringBuffer();
		if (Config.app_version != null)
			sb.append("CXTX(" + Config.app_version + ")::"
					+ CalendarUtil.formatData(CalendarUtil.getTodayDate().getTime(), "yyyy-MM-dd/HH:mm:ss") + "\n");
		sb.append(ex + "\n");

		StackTraceElement[] stack = ex.getStackTrace();
		if (stack != null && stack.length > 0) {
			for (int i = 0; i < stack.length; i++)
				sb.append(stack[i].getFileName() + "/" + stack[i].getMethodName() + "("
						+ stack[i].getLineNumber() + ")\n");
		}

		// Append the report to a log file on the SD card.
		boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sb.length() > 0 && hasSDCard) {

			mFileObject = new File(Environment.getExternalStorageDirectory() + "/cxtx_log_report.log");
			if (mFileObject != null) {

				FileOutputStream outputStream = null;
				try {
					// Append mode keeps reports from earlier crashes; getBytes uses the platform
					// default charset.
					outputStream = new FileOutputStream(mFileObject, true);
					outputStream.write(sb.toString().getBytes());
				} catch (FileNotFoundException fnf) {
					fnf.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}

			}
		}
		// Called whether or not the file write succeeded, so the earlier handler's normal
		// behaviour still follows the report.
		defaultUEH.uncaughtException(thread, ex);
	}
}
