/*
 * onStartCommand reads the extras, checks the SD card, fixes the target file, posts the progress
 * notification and starts the download thread. The thread streams to that file and posts messages
 * to the main-thread handler. The handler updates the notification's RemoteViews and re-notifies
 * while progress arrives. At the end it either cancels the notification and opens the installer,
 * or leaves a dismissible failure notification; the service stops itself in both cases. The fields
 * set in onStartCommand are read later by both the thread and the handler.
 */
package com.obvera.cxtx.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvera.cxtx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新服务
 * Started by HomeActivity with "app_name" and "url" (the new version's package file). It
 * downloads the file to the SD card with a progress notification, then opens the install view
 * for it. A failed download is shown in the notification and a toast.
 */
public class UpdateService extends Service {
	/**
	 * Progress and failure use one id, so each notify replaces the notification in place.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "update";

	/**
	 * Posted by the download thread; progress carries the percent in arg1.
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 1;
	private static final int MSG_DOWNLOAD_SUCCESS = 2;
	private static final int MSG_DOWNLOAD_FAILED = 3;

	private String mAppName;
	private String mUrl;
	private File mApkFile;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private RemoteViews mRemoteViews;

	/**
	 * Services are created on the main thread, so this handler, built in a field initializer,
	 * handles its messages there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_PROGRESS:
				// A whole percent from 1 to 100, as computed by the download loop.
				int percent = msg.arg1;
				mRemoteViews.setTextViewText(R.id.notificationPercent, percent + "%");
				mRemoteViews.setProgressBar(R.id.notificationProgress, 100, percent, false);
				// The same builder and RemoteViews are rebuilt and re-posted, so each update
				// replaces the previous one.
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				break;
			case MSG_DOWNLOAD_SUCCESS:
				// The progress notification is removed before the installer opens.
				mNotificationManager.cancel(NOTIFICATION_ID);
				Toast.makeText(getApplicationContext(),
						String.format(getString(R.string.version_check_download_success), mAppName),
						Toast.LENGTH_LONG).show();
				// 安装
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(mApkFile),
						"application/vnd.android.package-archive");
				// Starting an activity from a Service context needs a new task.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				// The service stops once the installer is opened.
				stopSelf();
				break;
			case MSG_DOWNLOAD_FAILED:
				String failText = String.format(getString(R.string.version_check_download_fail), mAppName);
				mRemoteViews.setTextViewText(R.id.notificationTitle, failText);
				// No longer ongoing, so the user can swipe the failure notification away.
				mBuilder.setOngoing(false);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				Toast.makeText(getApplicationContext(), failText, Toast.LENGTH_LONG).show();
				stopSelf();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both extras are read before the SD card check, so the failure toast path never needs
		// them.
		mAppName = intent.getStringExtra("app_name");
		mUrl = intent.getStringExtra("url");
		// Without a mounted card, nothing is downloaded and no notification appears.
		if (!Config.checkSDCard()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		// The package goes into the image cache folder; mkdirs does nothing if it already exists.
		File dir = new File(Environment.getExternalStorageDirectory() + ImageLoader.SDCARD_PICTURE_CACHE_PATH);
		dir.mkdirs();
		// Named after the app name; a file left from an earlier run is overwritten.
		mApkFile = new File(dir, mAppName + ".apk");

		Toast.makeText(getApplicationContext(), R.string.version_check_start_download, Toast.LENGTH_SHORT).show();
		createNotification();
		downloadFile();
		return START_NOT_STICKY;
	}

	// 下载进度通知
	private void createNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);
		mRemoteViews.setImageViewResource(R.id.notificationImage, R.drawable.icon_download);
		mRemoteViews.setTextViewText(R.id.notificationTitle,
				String.format(getString(R.string.version_check_downloading), mAppName));
		mRemoteViews.setTextViewText(R.id.notificationPercent, "0%");
		mRemoteViews.setProgressBar(R.id.notificationProgress, 100, 0, false);
		// Since Android 8 a notification shows only in a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mAppName, NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(this);
		}
		mBuilder.setSmallIcon(R.drawable.icon_download)
				.setTicker(getString(R.string.version_check_start_download))
				.setContent(mRemoteViews)
				.setOngoing(true);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	// 下载文件
	private void downloadFile() {
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
					// This is -1 when the server sends no length, which the loop treats as
					// unknown.
					int total = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(mApkFile);
					byte[] buffer = new byte[4096];
					long count = 0;
					int lastPercent = 0;
					int len;
					// The loop ends when read returns -1 at the end of the stream.
					while ((len = is.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
						count += len;
						// Without a content length the bar stays at 0 until the end.
						if (total > 0) {
							// count is a long so count * 100 cannot overflow; for example 512000
							// of 1024000 bytes gives 50.
							int percent = (int) (count * 100 / total);
							// Only a rise in the percent posts a message, so there are at most
							// about 100 updates however small the reads.
							if (percent > lastPercent) {
								lastPercent = percent;
								mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, percent, 0).sendToTarget();
							}
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (success) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					// A partly written file is deleted so no broken package is left behind.
					mApkFile.delete();
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
				}
			}
		}.start();
	}
}
