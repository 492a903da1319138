package com.obvera.cxtx.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The floor map: a bitmap that is zoomed and panned, with the shops and "my position" drawn over
 * it at image coordinates. A tap on a drawn shop is reported to OnShopClicked; a long press is
 * mapped back to image coordinates.
 * The shown matrix is the base matrix (the bitmap fitted into the view) followed by the
 * user's zoom and pan (the supplementary matrix); getScale() is the zoom of the latter, 1 = fitted.
 */
public class ImageViewTouch extends ImageView {

	public interface OnShopClicked {
		void OnShopClicked(String shopName, String shopId);
	}

	private static class Shop {
		String name;
		String id;
		float x;
		float y;
	}

	/**
	 * Both limits are in getScale() units. zoomTo clamps only to mMaxZoom, and only zoomOut
	 * applies mMinZoom.
	 */
	public float mMaxZoom = 6F;
	public float mMinZoom = 1F;
	public Bitmap mBitmapDisplayed;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final List<Shop> mShops = new ArrayList<Shop>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnShopClicked mListener;
	private Bitmap mLocationBitmap;
	private Bitmap mShopBg;
	private PointF mMyPosition;

	public ImageViewTouch(Context context) {
		super(context);
		init();
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The MATRIX scale type is what makes setImageMatrix take effect.
		setScaleType(ImageView.ScaleType.MATRIX);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnShopClickedListener(OnShopClicked l) {
		mListener = l;
	}

	public void setLocationBitmap(Bitmap b) {
		mLocationBitmap = b;
	}

	public void setShopBg(Bitmap b) {
		mShopBg = b;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmapDisplayed != null) {
			// The base matrix depends on the view size, so it is refitted on each layout.
			setBaseMatrix();
		}
	}

	/** Shows the bitmap fitted into the view; resetSupp also drops the zoom and pan. */
	public void setImageBitmapResetBase(Bitmap b, boolean resetSupp) {
		mBitmapDisplayed = b;
		super.setImageBitmap(b);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setBaseMatrix();
	}

	private void setBaseMatrix() {
		mBaseMatrix.reset();
		// Before the first layout the size is zero, so the base stays identity until onLayout fits
		// it.
		if (mBitmapDisplayed != null && getWidth() > 0 && getHeight() > 0) {
			float w = mBitmapDisplayed.getWidth();
			float h = mBitmapDisplayed.getHeight();
			// For example, a 2000x1000 bitmap in a 1000x1000 view gets scale 0.5 and a 250 px top
			// offset.
			float scale = Math.min(getWidth() / w, getHeight() / h);
			mBaseMatrix.setScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
		}
		setImageMatrix(getImageViewMatrix());
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// Zoom and pan are applied after the fit, so they work in view pixels.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// The supplementary matrix only ever scales both axes equally, so reading MSCALE_X is
		// enough.
		return mValues[Matrix.MSCALE_X];
	}

	public int getImageWidth() {
		return mBitmapDisplayed == null ? 0 : mBitmapDisplayed.getWidth();
	}

	public int getImageHeight() {
		return mBitmapDisplayed == null ? 0 : mBitmapDisplayed.getHeight();
	}

	public void zoomIn() {
		// Each step is 1.25x, so 2 becomes 2.5, capped at mMaxZoom in zoomTo.
		zoomTo(getScale() * 1.25F);
	}

	public void zoomOut() {
		zoomTo(Math.max(mMinZoom, getScale() / 1.25F));
	}

	/** Zooms around the view's centre, at most to mMaxZoom. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		zoomToNoCenter(scale, centerX, centerY);
		center(true, true);
	}

	/** Brings the point (x, y) of the view to its centre and zooms there. */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		// The pan comes first, so the point sits at the centre and stays there while zooming about
		// it.
		panBy(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	/** Zooms around (centerX, centerY) of the view, as it is, without limits or centring. */
	public void zoomToNoCenter(float scale, float centerX, float centerY) {
		// The matrix is scaled by the ratio, so its scale ends at the target. Going from 2 to 3
		// posts 1.5.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Centres the image along an axis where it is smaller than the view, and elsewhere moves it so
	 * that no empty band shows at an edge.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (vertical) {
			int h = getHeight();
			if (rect.height() < h) {
				// For example, an image 400 high at top 0 in an 800 high view moves down 200.
				dy = (h - rect.height()) / 2F - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
		}
		if (horizontal) {
			int w = getWidth();
			if (rect.width() < w) {
				dx = (w - rect.width()) / 2F - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
		}
		panBy(dx, dy);
	}

	/** Adds a shop at image point (x, y); a shop drawn before with the same id moves there. */
	public void drawShop(String name, String id, String area, float x, float y) {
		for (int i = 0; i < mShops.size(); i++) {
			// A shop with a null id is never replaced, so each such call adds another shop.
			if (mShops.get(i).id != null && mShops.get(i).id.equals(id)) {
				mShops.remove(i);
				break;
			}
		}
		Shop s = new Shop();
		s.name = name;
		s.id = id;
		s.x = x;
		s.y = y;
		// This does not invalidate, so the shop appears on the next onDraw.
		mShops.add(s);
	}

	/** Marks "my position" at image point (x, y). */
	public void setMyPosition(float x, float y) {
		mMyPosition = new PointF(x, y);
		invalidate();
	}

	/** Removes the drawn shops and "my position". */
	public void clear() {
		mShops.clear();
		mMyPosition = null;
		invalidate();
	}

	private PointF toView(float x, float y) {
		float[] p = new float[] { x, y };
		getImageViewMatrix().mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	/** The label of a shop on the view: the shop background sized to its name, standing on its point. */
	private RectF shopRect(Shop s) {
		PointF p = toView(s.x, s.y);
		// The 8 px pad gives 4 px on each side, matching the 4 px baseline offset in onDraw.
		float w = mTextPaint.measureText(s.name == null ? "" : s.name) + 8;
		float h = mTextPaint.getTextSize() + 8;
		if (mShopBg != null) {
			w = Math.max(w, mShopBg.getWidth());
			h = Math.max(h, mShopBg.getHeight());
		}
		return new RectF(p.x - w / 2F, p.y - h, p.x + w / 2F, p.y);
	}

	/** Reports the shop whose label is under the view point (x, y), the topmost one first. */
	public void onClicked(float x, float y) {
		// The search goes backward because later shops are drawn over earlier ones.
		for (int i = mShops.size() - 1; i >= 0; i--) {
			Shop s = mShops.get(i);
			if (shopRect(s).contains(x, y)) {
				if (mListener != null) {
					mListener.OnShopClicked(s.name, s.id);
				}
				return;
			}
		}
	}

	/** The image point under the view point (x, y). */
	public PointF onLongClicked(float x, float y) {
		Matrix inverse = new Matrix();
		// The inverse maps view pixels back to bitmap pixels, the same coordinates drawShop and
		// setMyPosition take.
		getImageViewMatrix().invert(inverse);
		float[] p = new float[] { x, y };
		inverse.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn over a missing or recycled bitmap.
		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		for (int i = 0; i < mShops.size(); i++) {
			Shop s = mShops.get(i);
			RectF r = shopRect(s);
			if (mShopBg != null) {
				canvas.drawBitmap(mShopBg, null, r, null);
			}
			if (s.name != null) {
				// The baseline sits 4 px plus the descent above the label's bottom, so descenders
				// stay inside the background.
				canvas.drawText(s.name, r.centerX(), r.bottom - 4 - mTextPaint.descent(), mTextPaint);
			}
		}
		if (mMyPosition != null && mLocationBitmap != null) {
			PointF p = toView(mMyPosition.x, mMyPosition.y);
			// The location bitmap is centred on its point, unlike shop labels, which stand above
			// theirs.
			canvas.drawBitmap(mLocationBitmap, p.x - mLocationBitmap.getWidth() / 2F,
					p.y - mLocationBitmap.getHeight() / 2F, null);
		}
	}
}
