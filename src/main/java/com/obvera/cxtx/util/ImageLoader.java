/*
 * Loads bitmaps by URL through three tiers: an in-memory map of soft references, one cache file
 * per URL, and an HTTP download. The single eagerly created instance creates the external-storage
 * cache directory and deletes files older than seven days while it is constructed. The getBitmap
 * overloads that take a view return a bitmap already in memory and set it on the ImageView.
 * Otherwise they start a CanvasImageTask, which reads the cache file or downloads and writes it in
 * the background, stores the result in the map, and then sets the ImageView on the UI thread.
 */
package com.obvera.cxtx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

	public static final String TAG = "ImageLoader";
	public static final boolean DEBUG = false;
	private static final long DAYS = 24 * 60 * 60 * 1000;
	private static final long CACHE_TIMEOUT = 7 * DAYS;
	public static final String SDCARD_PICTURE_CACHE_PATH = "/cxtx/";

	public static ImageLoader mInstance = new ImageLoader();
	/**
	 * Keyed by image URL. Soft references let the VM free bitmaps under memory pressure, so a
	 * present key may hold a cleared reference, and readers remove such entries. The map is
	 * concurrent because background tasks and the UI thread both use it.
	 */
	private Map<String, SoftReference<Bitmap>> mImageBuffer = null;

	private ImageLoader() {
		mImageBuffer = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		if (Config.checkSDCard()) {
			File file = new File(Environment.getExternalStorageDirectory() + SDCARD_PICTURE_CACHE_PATH);
			if (file != null && !file.exists()) {
				// Create cache directory.
				if (!file.mkdir())
					Log.e(TAG, "Create image cach directory failed!");
			}
		}

		// Runs during class initialization because mInstance is created eagerly, so stale files
		// are pruned once per process start.
		clearImageLoaderCache(true);
	}

	/**
	 * Clear the ImageLoader cache.
	 * 
	 * @param time
	 *            : If true, we clear the cache which are earlier than the
	 *            TIMEOUT days.
	 */
	public void clearImageLoaderCache(boolean time) {
		// Delete the cached files on the SD card.
		if (Config.checkSDCard()) {
			File file = new File(Environment.getExternalStorageDirectory() + SDCARD_PICTURE_CACHE_PATH);
			if (file != null && file.exists()) {
				File[] filelist = file.listFiles();
				// The null check covers listFiles returning null when the directory cannot be
				// listed. With time false, every file there is deleted, including images written
				// by saveMyBitmap.
				for (int i = 0; filelist != null && i < filelist.length; i++) {
					File tempfile = filelist[i];
					if (time) {
						if (System.currentTimeMillis() - tempfile.lastModified() > CACHE_TIMEOUT) {
							tempfile.delete();
						}
					} else
						tempfile.delete();
				}
			}
		}
	}

	/**
	 * Memory-only lookup that never reads disk or starts a download, so null just means the bitmap
	 * is not held in memory right now.
	 */
	public Bitmap getBitmap(String imageURL) {
		Bitmap bitmap = null;
		if (imageURL != null) {
			if (mImageBuffer.containsKey(imageURL)) {
				SoftReference<Bitmap> sbmp = mImageBuffer.get(imageURL);
				if (sbmp.get() != null) {
					bitmap = sbmp.get();
				} else {
					mImageBuffer.remove(imageURL);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Get bitmap from cache, otherwise load it asynchronously from SDcard or
	 * WEB.
	 * 
	 * @return the cached bitmap, or null if it is being loaded
	 */
	public Bitmap getBitmap(Context context, Object view, String imageURL) {
		Bitmap bitmap = null;
		if (imageURL != null) {
			if (mImageBuffer.containsKey(imageURL)) {
				SoftReference<Bitmap> sbmp = mImageBuffer.get(imageURL);
				if (sbmp.get() != null) {
					bitmap = sbmp.get();
				} else {
					mImageBuffer.remove(imageURL);
				}

				if (bitmap != null) {
					if (view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						if (imageView.getVisibility() != View.VISIBLE)
							imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmap);
					} else {
						Log.w(TAG, "Unkown view get bitmap!");
					}
					return bitmap;
				}
			}
			// Reached when the URL is absent from the map or its reference was cleared. The task
			// is built with false, so it uses the external-storage cache. This call returns null
			// at once, and onPostExecute fills the ImageView later.
			Boolean rounded = false;
			Object[] params = { imageURL, view, context, rounded };
			new CanvasImageTask(false).execute(params);

		}
		return null;
	}

	/**
	 * Get bitmap from cache, otherwise load it asynchronously.
	 * 
	 * @return the cached bitmap, or null if it is being loaded
	 */
	public Bitmap getBitmap(Context context, Object view, String imageURL, Boolean rounded) {
		// Unlike the overload above, a memory hit here does not force the ImageView visible;
		// rounded is passed on to the task as params[3].
		if (imageURL != null) {
			Bitmap bitmap = null;
			if (mImageBuffer.containsKey(imageURL)) {
				SoftReference<Bitmap> sbmp = mImageBuffer.get(imageURL);
				if (sbmp.get() != null) {
					bitmap = sbmp.get();
				} else {
					mImageBuffer.remove(imageURL);
				}

				if (bitmap != null) {
					if (view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						imageView.setImageBitmap(bitmap);
					} else {
						Log.w(TAG, "Unkown view get bitmap!");
					}
					return bitmap;
				}
			}
			Object[] params = { imageURL, view, context, rounded };
			new CanvasImageTask(false).execute(params);
		}
		return null;
	}

	/**
	 * Get bitmap from Web URL with InputStream.
	 * 
	 * @param urlString
	 * @param file
	 *            the cache file to write the data to, may be null
	 * @return the decoded bitmap, or null on failure
	 */
	public Bitmap loadImageFromUrl(String urlString, File file) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();

			// getContentLength returns -1 when the server sends no length. In that case the stream
			// is decoded directly and no cache file is written.
			int length = conn.getContentLength();
			if (length >= 0) {
				byte[] imgData = new byte[length];
				int readLen = -1;
				int destPos = 0;
				// read may return fewer bytes than requested, so destPos advances until the buffer
				// is full or the stream ends. On an early end, the remaining bytes stay zero.
				while (destPos < length
						&& (readLen = is.read(imgData, destPos, length - destPos)) > 0) {
					destPos += readLen;
				}

				bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				// The cache file receives the raw downloaded bytes, not a re-encoded bitmap, and
				// tryToDecodeImageFile reads it back later.
				if (file != null)
					writeBitmapToCache(imgData, file);
			} else {
				Log.i(TAG, "no length!");
				bitmap = BitmapFactory.decodeStream(is);
			}

			if (is != null)
				is.close();
			if (conn != null)
				conn.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Write bitmap byte data to the Cache file.
	 * 
	 * @param file
	 */
	private void writeBitmapToCache(byte[] imgData, File file) {
		if (file != null) {
			FileOutputStream fos = null;
			BufferedOutputStream outPutBuffer = null;
			try {
				fos = new FileOutputStream(file);
				outPutBuffer = new BufferedOutputStream(fos);
				outPutBuffer.write(imgData);
				outPutBuffer.flush();
				fos.flush();
			} catch (IOException ioe) {
				Log.e(TAG, ioe.toString());
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}

					if (outPutBuffer != null) {
						outPutBuffer.close();
					}
				} catch (IOException ioe) {
					Log.e(TAG, ioe.toString());
				}
			}
		}
	}

	/**
	 * Try to decode the Local image file, and if out of memory, we will try to
	 * get it with multi sampled.
	 * 
	 * @param filePath
	 * @param sampleSize
	 *            the sample size to decode with
	 * @return the decoded bitmap, or null on failure
	 */
	private static Bitmap tryToDecodeImageFile(String filePath, int sampleSize,
			boolean autoCompress) {
		Bitmap bitmap = null;
		
		try {
			// A sample size of 1 decodes at full size, and a size of n decodes at roughly 1/n of
			// the width and height.
			if (sampleSize == 1)
				bitmap = BitmapFactory.decodeFile(filePath);
			else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(filePath, options);
			}
		} catch (OutOfMemoryError oe) {
			if (autoCompress) {
				// Retries once with a coarser sample: 1 becomes 4, 2 becomes 8, 4 becomes 8 and 8
				// becomes 16. Passing false stops further retries, so a second OutOfMemoryError
				// returns null.
				sampleSize = (sampleSize >= 4) ? sampleSize * 2 : sampleSize * 4;
				Log.d(TAG, "Decode the file automatically with quanlity :"
						+ sampleSize);
				bitmap = tryToDecodeImageFile(filePath, sampleSize, false);
			} else {
				Log.e(TAG,
						"Decode the file failed!, out of memory!");
				oe.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Paints an opaque rounded rectangle with a 3-pixel radius onto a new transparent ARGB bitmap.
	 * SRC_IN then draws the source only where that shape has alpha, which clips the corners. The
	 * input bitmap is left untouched.
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffff0000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 3;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * params must be {url, view, context, rounded} in that order. mIsCache true stores files in
	 * the app cache directory; false stores them on external storage when Config.checkSDCard()
	 * returns true.
	 */
	class CanvasImageTask extends AsyncTask<Object, Void, Bitmap> {

		private boolean mIsCache = true;
		private String url;
		private Object gView;
		private Context mContext;
		private Boolean mRounded;

		public CanvasImageTask(boolean isCache) {
			mIsCache = isCache;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			url = params[0].toString();
			gView = params[1];
			mContext = (Context) params[2];
			mRounded = (Boolean) params[3];
			// If the URL reached the map after the caller checked, nothing is loaded and null is
			// returned, and onPostExecute then takes the bitmap from the map.
			if (!mImageBuffer.containsKey(url)) {
				// The file name is derived from the URL by MD5.getMD5ofStr, so the same URL maps
				// to the same cache file across runs.
				String fileName = new MD5().getMD5ofStr(url);
				File file = null;

				// Cache in the app cache directory, otherwise on the SD card.
				if (mIsCache) {
					if (params.length > 2) {
						file = new File(mContext.getCacheDir(), fileName);
					}
				} else {
					if (Config.checkSDCard()) {
						if (params.length > 2) {
							file = new File(Environment
									.getExternalStorageDirectory()
									+ SDCARD_PICTURE_CACHE_PATH, fileName);
						}
					}
				}

				if (file != null && file.exists()) {
					bmp = tryToDecodeImageFile(file.getPath(), 1, true);
				}

				if (bmp != null) {
					mImageBuffer.put(url, new SoftReference<Bitmap>(bmp));
				} else {
					// A missing or undecodable file falls through to the download, which rewrites
					// the cache file when the content length is known.
					bmp = loadImageFromUrl(url, file);
					if (bmp != null) {
						mImageBuffer.put(url, new SoftReference<Bitmap>(bmp));
					}
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Runs on the UI thread; a view that is not an ImageView receives nothing.
			if (bm == null && mImageBuffer.containsKey(url)) {
				SoftReference<Bitmap> sbmp = mImageBuffer.get(url);
				if (sbmp.get() != null) {
					bm = sbmp.get();
				} else {
					mImageBuffer.remove(url);
				}
			}

			if (bm != null) {
				if (gView instanceof ImageView) {
					ImageView imageView = (ImageView) gView;
					if (imageView.getVisibility() != View.VISIBLE)
						imageView.setVisibility(View.VISIBLE);

					imageView.setImageBitmap(bm);
				}

			}
		}
	}

	/**
	 * Recycles every bitmap still referenced and then empties the map. Views still showing one of
	 * these bitmaps need another bitmap first, because Android cannot draw a recycled bitmap.
	 */
	public void clearAllBitmap() {
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> itor = mImageBuffer
				.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<String, SoftReference<Bitmap>> entry = itor.next();
			SoftReference<Bitmap> sf = entry.getValue();
			Bitmap cached = sf.get();
			if (cached != null) {
				cached.recycle();
			}
		}
		mImageBuffer.clear();
	}

	public boolean saveMyBitmap(Bitmap bitmap, String bitName)
			throws IOException {
		// Writes JPEG data at quality 100 to bitName plus ".png" in the cache directory, where the
		// seven-day cleanup also removes it. Returns false if opening, flushing or closing the
		// stream fails; an IOException from createNewFile propagates to the caller.
		boolean saved = false;
		File file = new File(Environment.getExternalStorageDirectory()
				+ SDCARD_PICTURE_CACHE_PATH + bitName + ".png");
		file.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return saved;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return saved;
		}
		try {
			fOut.close();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
			return saved;
		}

		return saved;
	}
}
