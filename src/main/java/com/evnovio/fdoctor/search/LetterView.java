package com.evnovio.fdoctor.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evnovio.fdoctor.util.PinyinUtil;

import java.util.Locale;

/**
 * Vertical letter index (A to Z, then "#") beside the member list, drawn with Canvas. Touching or
 * sliding over it reports each newly touched letter to OnLetterChangeListener. getSection gives
 * the index letter a name belongs under.
 */
public class LetterView extends View {

	/** Index letters in list order; names that do not start with a letter go under "#". */
	public static final String[] sections = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private static final int TEXT_COLOR = Color.parseColor("#666666");
	private static final int CHOSEN_COLOR = Color.parseColor("#4CAF50");
	private static final int TOUCH_BACKGROUND = Color.parseColor("#30000000");

	public interface OnLetterChangeListener {
		void onLetterChange(String s);
	}

	private OnLetterChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mMaxTextSize;
	/** Index of the touched letter, or -1 while the view is not touched. */
	private int mChoose = -1;

	public LetterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
				context.getResources().getDisplayMetrics());
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterChangeListener(OnLetterChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Upper-case first letter of name, taken from the pinyin for a Chinese character, or "#" when
	 * the name is empty or does not start with a letter.
	 */
	public static String getSection(String name) {
		if (name == null) {
			return "#";
		}
		name = name.trim();
		if (name.length() == 0) {
			return "#";
		}
		char first = name.charAt(0);
		if (first > 128) {
			String pinyin = PinyinUtil.converterToPinYin(String.valueOf(first));
			if (pinyin == null || pinyin.length() == 0) {
				return "#";
			}
			first = pinyin.charAt(0);
		}
		if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
			return String.valueOf(first).toUpperCase(Locale.ENGLISH);
		}
		return "#";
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
		float cell = (float) height / sections.length;
		mPaint.setTextSize(Math.min(mMaxTextSize, cell * 0.8f));
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baselineOffset = (cell - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		for (int i = 0; i < sections.length; i++) {
			boolean chosen = i == mChoose;
			mPaint.setColor(chosen ? CHOSEN_COLOR : TEXT_COLOR);
			mPaint.setFakeBoldText(chosen);
			canvas.drawText(sections[i], width / 2f, getPaddingTop() + cell * i + baselineOffset,
					mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
			int index = sectionIndexAt(event.getY());
			if (index != mChoose) {
				mChoose = index;
				invalidate();
				if (mListener != null) {
					mListener.onLetterChange(sections[index]);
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
	 * Letter under y, clamped to the first and last letter outside the view.
	 */
	private int sectionIndexAt(float y) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return 0;
		}
		int index = (int) ((y - getPaddingTop()) / height * sections.length);
		return Math.max(0, Math.min(index, sections.length - 1));
	}
}
