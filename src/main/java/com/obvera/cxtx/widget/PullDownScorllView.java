package com.obvera.cxtx.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvera.cxtx.R;

/**
 * PullDownListView over a ScrollView: pulled down past the height of its header bar (layout
 * refresh_bar) at the top of the scroll view it refreshes; its "more" footer (layout ref2) is put
 * at the end of the scroll view's content (a ViewGroup) and loads more on a click, or by itself
 * when the content is scrolled to its end and auto load more is on.
 * The layout gives it one ScrollView child (id scorllview).
 */
public class PullDownScorllView extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

	/**
	 * onRefresh must be answered with onRefreshComplete and onLoadMore with onLoadMoreComplete;
	 * until then no new pull or load starts.
	 */
	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * DONE, then PULL and RELEASE while dragging; REFRESHING from a release past the header until
	 * onRefreshComplete.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private ScrollView mScrollView;
	private OnRefreshListioner mListener;
	private View mHeader;
	private ImageView mArrow;
	private ProgressBar mHeaderBar;
	private TextView mHeaderText;
	private View mFooter;
	private TextView mFooterText;
	private ProgressBar mFooterBar;

	private int mState = STATE_DONE;
	private boolean mMore;
	private boolean mAutoLoadMore;
	private boolean mLoadingMore;
	private boolean mDragging;
	private float mDownY;
	private int mTouchSlop;

	public PullDownScorllView(Context context) {
		super(context);
		init(context);
	}

	public PullDownScorllView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.refresh_bar, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.iv_content);
		mHeaderText = (TextView) mHeader.findViewById(R.id.tv_title);
		// The progress bar sits beside the arrow in refresh_bar.
		mHeaderBar = (ProgressBar) ((ViewGroup) mArrow.getParent()).getChildAt(1);
		// Added in the constructor, before the layout's children, so the header is child 0.
		addView(mHeader, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mScrollView = (ScrollView) findViewById(R.id.scorllview);
		// The scroll view's single child must be a ViewGroup; the footer is appended to it, hidden
		// until setMore(true).
		ViewGroup content = (ViewGroup) mScrollView.getChildAt(0);
		mFooter = LayoutInflater.from(getContext()).inflate(R.layout.ref2, content, false);
		mFooter.setVisibility(View.GONE);
		content.addView(mFooter);
		// The scroll view's own listener exists from API 23. Below that the tree observer reports
		// scrolls anywhere in the window, and the check reads the scroll view's own position
		// either way.
		if (Build.VERSION.SDK_INT >= 23) {
			mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
					onScrollChanged();
				}
			});
		} else {
			mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		}
		mFooterText = (TextView) mFooter.findViewById(R.id.ref);
		mFooterBar = (ProgressBar) mFooter.findViewById(R.id.refbar);
		mFooter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The header lies just above the scroll view; pulling scrolls this view down to show it.
		int h = mHeader.getMeasuredHeight();
		// Laid out at a negative top, outside the bounds, so it shows only while this view is
		// scrolled to a negative y.
		mHeader.layout(0, -h, right - left, 0);
	}

	public void setRefreshListioner(OnRefreshListioner l) {
		mListener = l;
	}

	/** Shows the "more" footer at the end of the content, or hides it. */
	public void setMore(boolean more) {
		mMore = more;
		// GONE also takes the footer out of the content's height.
		mFooter.setVisibility(more ? View.VISIBLE : View.GONE);
		if (more && !mLoadingMore) {
			mFooterText.setText(R.string.seen_more);
			mFooterBar.setVisibility(View.GONE);
		}
	}

	public void setAutoLoadMore(boolean auto) {
		mAutoLoadMore = auto;
	}

	public void onRefreshComplete() {
		setState(STATE_DONE);
		scrollTo(0, 0);
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
		mFooterText.setText(R.string.seen_more);
		mFooterBar.setVisibility(View.GONE);
	}

	private void loadMore() {
		// One load at a time, none during a refresh and none without a listener; a click then does
		// nothing.
		if (mMore && !mLoadingMore && mState != STATE_REFRESHING && mListener != null) {
			mLoadingMore = true;
			mFooterText.setText(R.string.loading);
			mFooterBar.setVisibility(View.VISIBLE);
			mListener.onLoadMore();
		}
	}

	/**
	 * Content 1000 px high in a 600 px view reaches its end at scrollY 400. Content that fits on
	 * screen never scrolls past 0, so it never loads by itself.
	 */
	public void onScrollChanged() {
		// The content has been scrolled to its end.
		if (mAutoLoadMore && mScrollView.getScrollY() > 0 && mScrollView.getScrollY()
				+ mScrollView.getHeight() >= mScrollView.getChildAt(0).getHeight()) {
			loadMore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only a downward move past the slop while the scroll view is at its top;
			// mDownY restarts so the slop is not added to the offset.
			if (ev.getY() - mDownY > mTouchSlop && mState != STATE_REFRESHING && mScrollView.getScrollY() == 0) {
				mDownY = ev.getY();
				mDragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Claiming the down event brings the rest of the gesture here when no child takes it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mState != STATE_REFRESHING && ev.getY() - mDownY > mTouchSlop) {
				mDownY = ev.getY();
				mDragging = true;
			}
			if (mDragging) {
				// Half of the finger's way, so the header follows with some resistance.
				int offset = Math.max(0, (int) (ev.getY() - mDownY) / 2);
				scrollTo(0, -offset);
				setState(offset >= mHeader.getHeight() ? STATE_RELEASE : STATE_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// Without a listener a release past the header only springs back; with one, the
				// header stays fully shown until onRefreshComplete.
				if (mState == STATE_RELEASE && mListener != null) {
					scrollTo(0, -mHeader.getHeight());
					setState(STATE_REFRESHING);
					mListener.onRefresh();
				} else {
					scrollTo(0, 0);
					setState(STATE_DONE);
				}
			}
			return true;
		}
		return false;
	}

	private void setState(int state) {
		// Repeated moves in one state do nothing, so the arrow animations start only on a change;
		// the arrow turns back only when leaving RELEASE.
		if (state == mState) {
			return;
		}
		int old = mState;
		mState = state;
		switch (state) {
		case STATE_DONE:
		case STATE_PULL:
			mHeaderBar.setVisibility(View.GONE);
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setImageResource(R.drawable.arrow_down);
			mHeaderText.setText(R.string.drop_dowm);
			if (old == STATE_RELEASE) {
				mArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down));
			} else {
				mArrow.clearAnimation();
			}
			break;
		case STATE_RELEASE:
			mArrow.setImageResource(R.drawable.arrow_up);
			mHeaderText.setText(R.string.release_update);
			mArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up));
			break;
		case STATE_REFRESHING:
			mArrow.clearAnimation();
			mArrow.setVisibility(View.GONE);
			mHeaderBar.setVisibility(View.VISIBLE);
			mHeaderText.setText(R.string.loading);
			break;
		}
	}
}
