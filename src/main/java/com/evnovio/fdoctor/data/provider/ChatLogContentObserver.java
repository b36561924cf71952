package com.evnovio.fdoctor.data.provider;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Sends an empty message to the given handler whenever the chat log changes.
 */
public class ChatLogContentObserver extends ContentObserver {
	public static final int MSG_CHAT_LOG_CHANGED = 1;
	private Handler mHandler;

	public ChatLogContentObserver(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		mHandler.sendEmptyMessage(MSG_CHAT_LOG_CHANGED);
	}
}
