package com.evnovio.fdoctor.scrolldelete;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Scroller;

import com.evnovio.fdoctor.R;

/**
 * ListView whose rows open a delete control when swiped or flung to the left. The control is the
 * row's child with id R.id.delete: opening makes it visible and slides the row content left by
 * as much as the control sticks out past the row's right edge. A tap on the open control reaches
 * its own click listener (the adapters call onDelete there); a control without one makes this
 * list call OnDeleteListioner.onDelete(position) itself. Touching anywhere else closes the row
 * and calls onBack. deleteItem() closes the open row once the caller has handled the delete.
 */
public class DelSlideListView extends ListView {

	private static final int SLIDE_DURATION = 200;
	private static final long FRAME_DELAY = 16;

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	private OnDeleteListioner mDeleteListioner;
	private ListViewonSingleTapUpListenner mSingleTapUpListenner;

	/** Row whose delete control is shown, and that control. */
	private View mOpenRow;
	private View mOpenDelete;
	/** Adapter position of the open row. */
	private int mOpenPosition = INVALID_POSITION;
	/** Visibility the delete control had before it was opened, restored on close. */
	private int mDeleteOldVisibility = VISIBLE;
	/** Set while the open row waits for a layout before it can slide. */
	private boolean mPendingSlide;
	/** Set while the row slides back, so the control is hidden when it arrives. */
	private boolean mClosing;

	/** The rest of the current gesture is consumed here and not passed to the list. */
	private boolean mSwallowGesture;
	/** The current gesture started on the open delete control. */
	private boolean mTouchOnDelete;
	private int mDownPosition = INVALID_POSITION;

	private final Runnable mStepSlide = new Runnable() {
		@Override
		public void run() {
			if (stepSlide()) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	private final Runnable mStartSlide = new Runnable() {
		@Override
		public void run() {
			if (mOpenRow != null && !mClosing) {
				startSlide();
			}
		}
	};

	public DelSlideListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DelSlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setDeleteListioner(OnDeleteListioner deleteListioner) {
		mDeleteListioner = deleteListioner;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner singleTapUpListenner) {
		mSingleTapUpListenner = singleTapUpListenner;
	}

	/**
	 * Closes the open row at once, without animation. Callers use it after removing the row's
	 * item, or to reset a row that may not be deleted.
	 */
	public void deleteItem() {
		closeRow(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mSwallowGesture = false;
			mTouchOnDelete = false;
			mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (mOpenRow != null && mClosing) {
				// A row still sliding back counts as closed.
				finishClose();
			}
			if (mOpenRow != null) {
				if (isOnOpenDelete(ev)) {
					mTouchOnDelete = true;
				} else {
					// A touch outside the control only closes the row.
					closeRow(true);
					if (mDeleteListioner != null) {
						mDeleteListioner.onBack();
					}
					mSwallowGesture = true;
					return true;
				}
			}
		}

		if (mSwallowGesture) {
			return true;
		}

		if (mTouchOnDelete) {
			if (mOpenDelete != null && mOpenDelete.isClickable()) {
				// The control handles its own click.
				return super.dispatchTouchEvent(ev);
			}
			if (action == MotionEvent.ACTION_UP && isOnOpenDelete(ev)) {
				if (mDeleteListioner != null) {
					mDeleteListioner.onDelete(mOpenPosition);
				}
			}
			return true;
		}

		mGestureDetector.onTouchEvent(ev);
		if (mSwallowGesture) {
			// The gesture just opened a row: cancel the press and scroll the list had started.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Taps go to the single-tap listener; a leftward drag or fling on a row opens it.
	 */
	private final GestureDetector.SimpleOnGestureListener mGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mSingleTapUpListenner != null) {
				mSingleTapUpListenner.onSingleTapUp();
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (e1 == null || mSwallowGesture) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (dx < -mTouchSlop * 2 && Math.abs(dx) > Math.abs(dy) * 2) {
				return tryOpen();
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mSwallowGesture) {
				return false;
			}
			if (velocityX < -mMinFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY)) {
				return tryOpen();
			}
			return false;
		}
	};

	/**
	 * Opens the row under the gesture's start when it is an adapter row that has a delete control
	 * and the listener allows it.
	 */
	private boolean tryOpen() {
		int position = mDownPosition;
		if (position == INVALID_POSITION) {
			return false;
		}
		int adapterPosition = position - getHeaderViewsCount();
		int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		if (adapterPosition < 0 || adapterPosition >= rows) {
			return false;
		}
		if (mDeleteListioner != null && !mDeleteListioner.isCandelete(adapterPosition)) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View delete = row.findViewById(R.id.delete);
		if (delete == null) {
			return false;
		}
		openRow(row, delete, adapterPosition);
		mSwallowGesture = true;
		return true;
	}

	private void openRow(View row, View delete, int adapterPosition) {
		if (mOpenRow != null) {
			closeRow(false);
		}
		mOpenRow = row;
		mOpenDelete = delete;
		mOpenPosition = adapterPosition;
		mDeleteOldVisibility = delete.getVisibility();
		mClosing = false;
		if (delete.getVisibility() == VISIBLE && delete.getWidth() > 0) {
			startSlide();
		} else {
			// The control has to be laid out before its overhang is known, so the slide starts
			// after the next layout (see onLayout).
			delete.setVisibility(VISIBLE);
			mPendingSlide = true;
			requestLayout();
		}
	}

	/**
	 * Slides the open row left by how far its delete control reaches past the row's right edge.
	 */
	private void startSlide() {
		mPendingSlide = false;
		if (!isRowAttached()) {
			return;
		}
		int overhang = 0;
		if (mOpenRow instanceof ViewGroup && mOpenDelete != mOpenRow) {
			Rect rect = new Rect(0, 0, mOpenDelete.getWidth(), mOpenDelete.getHeight());
			((ViewGroup) mOpenRow).offsetDescendantRectToMyCoords(mOpenDelete, rect);
			overhang = rect.right + mOpenRow.getScrollX() - mOpenRow.getWidth();
		}
		slideRowTo(Math.max(overhang, 0));
	}

	/**
	 * Closes the open row: with animate the content slides back and the control is hidden when
	 * it arrives; without, both happen at once.
	 */
	private void closeRow(boolean animate) {
		mPendingSlide = false;
		if (mOpenRow == null) {
			return;
		}
		if (animate && mOpenRow.getScrollX() != 0 && isRowAttached()) {
			mClosing = true;
			slideRowTo(0);
			return;
		}
		finishClose();
	}

	private void finishClose() {
		removeCallbacks(mStepSlide);
		removeCallbacks(mStartSlide);
		mScroller.forceFinished(true);
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
		}
		if (mOpenDelete != null) {
			mOpenDelete.setVisibility(mDeleteOldVisibility);
		}
		mOpenRow = null;
		mOpenDelete = null;
		mOpenPosition = INVALID_POSITION;
		mClosing = false;
	}

	private void slideRowTo(int x) {
		int startX = mOpenRow.getScrollX();
		mScroller.forceFinished(true);
		if (startX == x) {
			if (mClosing) {
				finishClose();
			}
			return;
		}
		if (getWindowToken() == null || !hasWindowFocus()) {
			// Only a focused window animates; elsewhere no frames may come to run it.
			mOpenRow.scrollTo(x, 0);
			if (mClosing) {
				finishClose();
			}
			return;
		}
		mScroller.startScroll(startX, 0, x - startX, 0, SLIDE_DURATION);
		invalidate();
		removeCallbacks(mStepSlide);
		postDelayed(mStepSlide, FRAME_DELAY);
	}

	/**
	 * Applies the slide animation's current position. Returns true while it still runs.
	 */
	private boolean stepSlide() {
		if (mOpenRow == null || !mScroller.computeScrollOffset()) {
			return false;
		}
		mOpenRow.scrollTo(clampToSlide(mScroller.getCurrX()), 0);
		invalidate();
		if (mScroller.isFinished()) {
			if (mClosing) {
				finishClose();
			}
			return false;
		}
		return true;
	}

	/**
	 * Keeps x between the slide's start and end, in case the animation clock is ahead of the time
	 * the slide started at.
	 */
	private int clampToSlide(int x) {
		int min = Math.min(mScroller.getStartX(), mScroller.getFinalX());
		int max = Math.max(mScroller.getStartX(), mScroller.getFinalX());
		return Math.max(min, Math.min(x, max));
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		stepSlide();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPendingSlide && mOpenRow != null) {
			// Started after this layout pass rather than inside it.
			mPendingSlide = false;
			post(mStartSlide);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mStepSlide);
		removeCallbacks(mStartSlide);
		super.onDetachedFromWindow();
	}

	private boolean isRowAttached() {
		return mOpenRow != null && mOpenRow.getParent() == this;
	}

	/**
	 * Whether the event falls on the open row's delete control.
	 */
	private boolean isOnOpenDelete(MotionEvent ev) {
		if (mOpenDelete == null || !isRowAttached()
				|| mOpenDelete.getVisibility() != VISIBLE) {
			return false;
		}
		Rect rect = new Rect(0, 0, mOpenDelete.getWidth(), mOpenDelete.getHeight());
		try {
			offsetDescendantRectToMyCoords(mOpenDelete, rect);
		} catch (IllegalArgumentException e) {
			// The control is no longer inside this list.
			return false;
		}
		return rect.contains((int) ev.getX(), (int) ev.getY());
	}
}
