package com.evnovio.fdoctor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.evnovio.fdoctor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker for the remind time styles, drawn with Canvas. The items scroll under the
 * finger (with fling) and always settle with one item centred between the two lines; that item
 * is the selection. Styling comes from the NumberPicker attributes: text colour and size for
 * normal and selected items, item height (unitHight), number of visible items (itemNumber),
 * line colour, height of the faded band at top and bottom (maskHight), noEmpty (never settle on
 * an empty item) and isEnable (react to touch).
 */
public class ScrollerRemindTimeStylePicker extends View {

	private static final long FRAME_DELAY = 16;
	private static final int SETTLE_DURATION = 250;

	/**
	 * Reports the item at the centre: selecting while it changes during a scroll, endSelect when
	 * the wheel has come to rest on it.
	 */
	public interface OnSelectListener {
		void endSelect(int id, String text);

		void selecting(int id, String text);
	}

	private final List<String> mData = new ArrayList<String>();
	private OnSelectListener mOnSelectListener;

	private int mNormalTextColor;
	private float mNormalTextSize;
	private int mSelectedTextColor;
	private float mSelectedTextSize;
	private int mUnitHeight;
	private int mItemNumber;
	private int mLineColor;
	private float mMaskHeight;
	private boolean mNoEmpty;
	private boolean mIsEnable;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();

	/** Scroll position in pixels: item i is centred when it equals i * mUnitHeight. */
	private float mScrollPos;
	private int mSelected;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private float mLastY;
	private float mDownY;
	private boolean mDragging;
	/** Whether the scroller runs a fling (which settles afterwards) or the final settle. */
	private boolean mFlinging;

	private final Runnable mStepScroll = new Runnable() {
		@Override
		public void run() {
			if (stepScroller()) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public ScrollerRemindTimeStylePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollerRemindTimeStylePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
				context.getResources().getDisplayMetrics());

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
		mNormalTextColor = a.getColor(R.styleable.NumberPicker_normalTextColor,
				Color.parseColor("#999999"));
		mNormalTextSize = a.getDimension(R.styleable.NumberPicker_normalTextSize, 14 * sp);
		mSelectedTextColor = a.getColor(R.styleable.NumberPicker_selecredTextColor,
				Color.parseColor("#333333"));
		mSelectedTextSize = a.getDimension(R.styleable.NumberPicker_selecredTextSize, 18 * sp);
		mUnitHeight = (int) a.getDimension(R.styleable.NumberPicker_unitHight, 40 * density);
		mItemNumber = a.getInt(R.styleable.NumberPicker_itemNumber, 5);
		mLineColor = a.getColor(R.styleable.NumberPicker_lineColor, Color.parseColor("#DDDDDD"));
		mMaskHeight = a.getDimension(R.styleable.NumberPicker_maskHight, mUnitHeight);
		mNoEmpty = a.getBoolean(R.styleable.NumberPicker_noEmpty, true);
		mIsEnable = a.getBoolean(R.styleable.NumberPicker_isEnable, true);
		a.recycle();

		if (mUnitHeight <= 0) {
			mUnitHeight = (int) (40 * density);
		}
		if (mItemNumber <= 0) {
			mItemNumber = 5;
		}
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(mLineColor);
		mLinePaint.setStrokeWidth(Math.max(1, density));

		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	/**
	 * Replaces the items and selects the first one (or keeps the selection when still valid).
	 */
	public void setData(List<String> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		stopScrolling();
		setSelectedIndex(Math.min(mSelected, Math.max(mData.size() - 1, 0)));
		requestLayout();
		invalidate();
	}

	/**
	 * Centres item index without animation or callbacks.
	 */
	public void setDefault(int index) {
		stopScrolling();
		if (mData.isEmpty()) {
			mSelected = 0;
			mScrollPos = 0;
		} else {
			setSelectedIndex(Math.max(0, Math.min(index, mData.size() - 1)));
		}
		invalidate();
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mOnSelectListener = listener;
	}

	private void setSelectedIndex(int index) {
		mSelected = index;
		mScrollPos = index * mUnitHeight;
	}

	private void stopScrolling() {
		mScroller.forceFinished(true);
		removeCallbacks(mStepScroll);
		mFlinging = false;
		mDragging = false;
	}

	private float maxScroll() {
		return Math.max(mData.size() - 1, 0) * mUnitHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHeight = mUnitHeight * mItemNumber + getPaddingTop() + getPaddingBottom();
		int desiredWidth = getPaddingLeft() + getPaddingRight();
		mTextPaint.setTextSize(Math.max(mNormalTextSize, mSelectedTextSize));
		for (String item : mData) {
			desiredWidth = Math.max(desiredWidth, (int) mTextPaint.measureText(item)
					+ getPaddingLeft() + getPaddingRight());
		}
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		float centerY = (top + bottom) / 2f;
		float centerX = (getPaddingLeft() + width - getPaddingRight()) / 2f;

		// The lines frame the slot of the selected item.
		float lineTop = centerY - mUnitHeight / 2f;
		float lineBottom = centerY + mUnitHeight / 2f;
		canvas.drawLine(0, lineTop, width, lineTop, mLinePaint);
		canvas.drawLine(0, lineBottom, width, lineBottom, mLinePaint);

		if (mData.isEmpty()) {
			return;
		}
		int first = (int) Math.floor((mScrollPos - (centerY - top)) / mUnitHeight) - 1;
		int last = (int) Math.ceil((mScrollPos + (bottom - centerY)) / mUnitHeight) + 1;
		first = Math.max(first, 0);
		last = Math.min(last, mData.size() - 1);
		for (int i = first; i <= last; i++) {
			float itemCenter = centerY + i * mUnitHeight - mScrollPos;
			// 1 at the centre, falling to 0 one item away.
			float closeness = 1 - Math.min(Math.abs(itemCenter - centerY) / mUnitHeight, 1f);
			mTextPaint.setTextSize(mNormalTextSize
					+ (mSelectedTextSize - mNormalTextSize) * closeness);
			int color = blendColor(mNormalTextColor, mSelectedTextColor, closeness);
			mTextPaint.setColor(color);
			// Items fade out inside the mask bands at the top and bottom edges.
			float alpha = 1f;
			if (mMaskHeight > 0) {
				float edge = Math.min(itemCenter - top, bottom - itemCenter);
				alpha = Math.max(0f, Math.min(edge / mMaskHeight, 1f));
			}
			mTextPaint.setAlpha((int) (Color.alpha(color) * alpha));
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			float baseline = itemCenter - (fm.ascent + fm.descent) / 2;
			canvas.drawText(mData.get(i), centerX, baseline, mTextPaint);
		}
	}

	private static int blendColor(int from, int to, float ratio) {
		float inverse = 1 - ratio;
		int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio);
		int r = (int) (Color.red(from) * inverse + Color.red(to) * ratio);
		int g = (int) (Color.green(from) * inverse + Color.green(to) * ratio);
		int b = (int) (Color.blue(from) * inverse + Color.blue(to) * ratio);
		return Color.argb(a, r, g, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsEnable || !isEnabled() || mData.isEmpty()) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			stopScrolling();
			mDownY = y;
			mLastY = y;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// Moving the finger down brings earlier items into the centre.
				setScrollPos(mScrollPos - (y - mLastY));
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			int velocity = (int) mVelocityTracker.getYVelocity();
			releaseVelocityTracker();
			if (mDragging && Math.abs(velocity) > mMinFlingVelocity) {
				mFlinging = true;
				mScroller.fling(0, (int) mScrollPos, 0, -velocity, 0, 0, 0, (int) maxScroll());
				startStepping();
			} else if (!mDragging) {
				// A tap moves the tapped item to the centre.
				float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
				int offset = Math.round((y - centerY) / mUnitHeight);
				settleTo(mSelected + offset);
			} else {
				settle();
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			releaseVelocityTracker();
			mDragging = false;
			settle();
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

	/**
	 * Moves the wheel, clamped to the first and last item, and reports a new centre item.
	 */
	private void setScrollPos(float pos) {
		mScrollPos = Math.max(0, Math.min(pos, maxScroll()));
		int index = Math.round(mScrollPos / mUnitHeight);
		index = Math.max(0, Math.min(index, mData.size() - 1));
		if (index != mSelected) {
			mSelected = index;
			if (mOnSelectListener != null) {
				mOnSelectListener.selecting(index, mData.get(index));
			}
		}
		invalidate();
	}

	/** Settles on the item nearest the centre. */
	private void settle() {
		settleTo(Math.round(mScrollPos / mUnitHeight));
	}

	/**
	 * Scrolls item index (moved to the nearest non-empty item when noEmpty is set) to the centre
	 * and reports it with endSelect when it arrives.
	 */
	private void settleTo(int index) {
		if (mData.isEmpty()) {
			return;
		}
		index = Math.max(0, Math.min(index, mData.size() - 1));
		if (mNoEmpty) {
			index = nearestNonEmpty(index);
		}
		mFlinging = false;
		int target = index * mUnitHeight;
		int start = Math.round(mScrollPos);
		if (start == target) {
			setScrollPos(target);
			endSelect();
			return;
		}
		mScroller.startScroll(0, start, 0, target - start, SETTLE_DURATION);
		startStepping();
	}

	private int nearestNonEmpty(int index) {
		for (int d = 0; d < mData.size(); d++) {
			if (index - d >= 0 && !isEmptyItem(index - d)) {
				return index - d;
			}
			if (index + d < mData.size() && !isEmptyItem(index + d)) {
				return index + d;
			}
		}
		return index;
	}

	private boolean isEmptyItem(int index) {
		String item = mData.get(index);
		return item == null || item.trim().length() == 0;
	}

	private void endSelect() {
		if (mOnSelectListener != null && mSelected >= 0 && mSelected < mData.size()) {
			mOnSelectListener.endSelect(mSelected, mData.get(mSelected));
		}
	}

	private void startStepping() {
		if (getWindowToken() == null || !hasWindowFocus()) {
			// Only a focused window animates; elsewhere no frames may come to run it, so the
			// wheel jumps to where the animation would end.
			mScroller.abortAnimation();
			setScrollPos(mScroller.getFinalY());
			if (mFlinging) {
				mFlinging = false;
				settle();
			} else {
				endSelect();
			}
			return;
		}
		invalidate();
		removeCallbacks(mStepScroll);
		postDelayed(mStepScroll, FRAME_DELAY);
	}

	/**
	 * Applies the scroller's position. When a fling ends it settles on an item; when the settle
	 * ends it reports endSelect. Returns true while the scroller still runs.
	 */
	private boolean stepScroller() {
		if (!mScroller.computeScrollOffset()) {
			return false;
		}
		// Kept between start and end, in case the animation clock is ahead of the start time.
		int min = Math.min(mScroller.getStartY(), mScroller.getFinalY());
		int max = Math.max(mScroller.getStartY(), mScroller.getFinalY());
		setScrollPos(Math.max(min, Math.min(mScroller.getCurrY(), max)));
		if (!mScroller.isFinished()) {
			return true;
		}
		if (mFlinging) {
			mFlinging = false;
			settle();
		} else {
			endSelect();
		}
		return false;
	}

	@Override
	public void computeScroll() {
		// Draw passes step the animation too; mStepScroll keeps it going without them.
		stepScroller();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopScrolling();
		super.onDetachedFromWindow();
	}
}
