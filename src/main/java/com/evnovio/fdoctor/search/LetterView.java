package com.evnovio.fdoctor.search;

import android.content.Context;
import android.util.AttributeSet;

import com.evnovio.fdoctor.util.PinyinUtil;

import java.util.Locale;

/**
 * The A to Z and "#" index bar beside the member list: touching or sliding over it reports each
 * newly touched letter to OnLetterChangeListener. getSection gives the index letter a name belongs
 * under.
 */
public class LetterView extends RightCharacterListView {

	/** Index letters in list order; names that do not start with a letter go under "#". */
	public static final String[] sections = LETTERS;

	public interface OnLetterChangeListener {
		void onLetterChange(String s);
	}

	public LetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLetterChangeListener(final OnLetterChangeListener listener) {
		setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				listener.onLetterChange(s);
			}
		});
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
}
