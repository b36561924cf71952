package com.evnovio.fdoctor.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar of A to Z and "#" for the contact list, drawn with Canvas. The letter under
 * the finger is highlighted and reported to OnTouchingLetterChangedListener each time it changes
 * while the bar is touched.
 */
public class RightCharacterListView extends View {

	/** Letters in the order the list sorts its names: A to Z, then "#" for the rest. */
	protected static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private static final int TEXT_COLOR = Color.parseColor("#666666");
	private static final int CHOSEN_COLOR = Color.parseColor("#3399FF");
	private static final int TOUCH_BACKGROUND = Color.parseColor("#40000000");

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mMaxTextSize;
	/** Index of the touched letter, or -1 while the bar is not touched. */
	private int mChoose = -1;

	public RightCharacterListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RightCharacterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
				context.getResources().getDisplayMetrics());
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		if (mChoose >= 0) {
			canvas.drawColor(TOUCH_BACKGROUND);
		}
		float cell = (float) height / LETTERS.length;
		// The text shrinks with the cell so short bars still show every letter.
		mPaint.setTextSize(Math.min(mMaxTextSize, cell * 0.8f));
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baselineOffset = (cell - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		for (int i = 0; i < LETTERS.length; i++) {
			boolean chosen = i == mChoose;
			mPaint.setColor(chosen ? CHOSEN_COLOR : TEXT_COLOR);
			mPaint.setFakeBoldText(chosen);
			float y = getPaddingTop() + cell * i + baselineOffset;
			canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over while the finger runs along the bar.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
			int index = letterIndexAt(event.getY());
			if (index != mChoose) {
				mChoose = index;
				invalidate();
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			return true;
		}
		return true;
	}

	/**
	 * Letter under y, clamped to the first and last letter when the finger leaves the bar.
	 */
	private int letterIndexAt(float y) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return 0;
		}
		int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
		return Math.max(0, Math.min(index, LETTERS.length - 1));
	}
}
