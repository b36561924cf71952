package com.evnovio.fdoctor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is one page as wide as this layout, laid out side by side. The
 * current page is changed with snapToScreen, snapToNext and snapToPrev, or by swiping when
 * setIsScroll(true). getCurScreen reports the target page as soon as a snap is asked for, while
 * a Scroller animates the move (in a focused window; otherwise the page moves at once).
 */
public class ScrollLayout extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;
	private static final int MAX_SNAP_DURATION = 400;
	private static final long FRAME_DELAY = 16;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;

	private int mCurScreen = 0;
	private boolean mIsScroll = true;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;

	/**
	 * Steps the animation on the message loop as well, so the page still arrives when no draw
	 * pass calls computeScroll.
	 */
	private final Runnable mStepScroll = new Runnable() {
		@Override
		public void run() {
			if (stepScroller()) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * false turns swiping off, so pages change only through the snap methods.
	 */
	public void setIsScroll(boolean isScroll) {
		mIsScroll = isScroll;
		if (!isScroll) {
			mTouchState = TOUCH_STATE_REST;
		}
	}

	/**
	 * Index of the page shown, or being moved to while a snap animates.
	 */
	public int getCurScreen() {
		return mCurScreen;
	}

	public void snapToNext() {
		snapToScreen(mCurScreen + 1);
	}

	public void snapToPrev() {
		snapToScreen(mCurScreen - 1);
	}

	/**
	 * Moves to page whichScreen, clamped to the existing pages, with a short animation. Before
	 * the first layout the page is only recorded, and onLayout puts it in place.
	 */
	public void snapToScreen(int whichScreen) {
		int last = Math.max(getChildCount() - 1, 0);
		whichScreen = Math.max(0, Math.min(whichScreen, last));
		mCurScreen = whichScreen;

		int width = getWidth();
		if (width <= 0) {
			mScroller.forceFinished(true);
			return;
		}
		int target = whichScreen * width;
		int delta = target - getScrollX();
		if (delta == 0 || !shouldAnimateSnap()) {
			// Nothing to animate, or no one watching: the page is put in place at once.
			mScroller.forceFinished(true);
			scrollTo(target, 0);
			invalidate();
			return;
		}
		int duration = Math.min(MAX_SNAP_DURATION, Math.abs(delta) * 2 / 3 + 100);
		mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		invalidate();
		removeCallbacks(mStepScroll);
		postDelayed(mStepScroll, FRAME_DELAY);
	}

	/**
	 * Snaps animate only in a window that has focus; elsewhere (not attached, or behind a dialog)
	 * no frames may come to run the animation, so the page jumps.
	 */
	private boolean shouldAnimateSnap() {
		return getWindowToken() != null && hasWindowFocus();
	}

	/**
	 * Snaps to the page that covers the larger part of the view.
	 */
	private void snapToDestination() {
		int width = getWidth();
		if (width <= 0) {
			return;
		}
		snapToScreen((getScrollX() + width / 2) / width);
	}

	/**
	 * Applies the scroller's current position. Returns true while the animation still runs.
	 */
	private boolean stepScroller() {
		if (mScroller.computeScrollOffset()) {
			// Kept between start and end, in case the animation clock is ahead of the snap's
			// start time.
			int min = Math.min(mScroller.getStartX(), mScroller.getFinalX());
			int max = Math.max(mScroller.getStartX(), mScroller.getFinalX());
			scrollTo(Math.max(min, Math.min(mScroller.getCurrX(), max)), 0);
			invalidate();
			return !mScroller.isFinished();
		}
		return false;
	}

	@Override
	public void computeScroll() {
		stepScroller();
	}

	/**
	 * Pages added without layout params fill the layout.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
					getPaddingTop() + getPaddingBottom(),
					lp != null ? lp.height : LayoutParams.MATCH_PARENT);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = maxChildHeight + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(childLeft, getPaddingTop(), childLeft + width,
						getPaddingTop() + child.getMeasuredHeight());
			}
			// Page i always starts at i * width, even when a page is hidden.
			childLeft += width;
		}
		// A snap made before this layout, or a size change, puts the page in place at once.
		if (mCurScreen > getChildCount() - 1) {
			mCurScreen = Math.max(getChildCount() - 1, 0);
		}
		if (changed || (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST)) {
			mScroller.forceFinished(true);
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mStepScroll);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mIsScroll) {
			return false;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(x - mLastMotionX);
			int yDiff = (int) Math.abs(y - mLastMotionY);
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsScroll || getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Stop where the animation is, so the finger picks the page up from there.
			mScroller.forceFinished(true);
			mLastMotionX = x;
			mTouchState = TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxScroll = (getChildCount() - 1) * getWidth();
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			int width = getWidth();
			int shownScreen = width > 0 ? getScrollX() / width : mCurScreen;
			if (velocityX > SNAP_VELOCITY && getScrollX() < mCurScreen * width) {
				// Fling right: go back to the page under the left edge.
				snapToScreen(shownScreen);
			} else if (velocityX < -SNAP_VELOCITY && getScrollX() > mCurScreen * width) {
				// Fling left: go on to the page under the right edge.
				snapToScreen(shownScreen + 1);
			} else {
				snapToDestination();
			}
			releaseVelocityTracker();
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			releaseVelocityTracker();
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
