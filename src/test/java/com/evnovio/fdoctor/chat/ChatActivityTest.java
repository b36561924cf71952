package com.evnovio.fdoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.AppTestSupport;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestSupport {
	private MainActivity main;
	private int me;
	private int friend;

	/** Logs in, makes a doctor friend named 王医生 and opens the chat with them from the patients tab. */
	private ChatActivity openChat() {
		main = logIn(newMobile(), "李医生").get();
		me = prefs("login").getInt("userId", -1);
		friend = registerDoctor(newMobile(), "secret2");
		Map<String, Object> details = new HashMap<>();
		details.put("doctorid", friend);
		details.put("realname", "王医生");
		request("update.doctor.information", details);
		makeFriends(friend, me);
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
		patients.performItemClick(null, 4, 0);
		return follow(main, ChatActivity.class).get();
	}

	private static ListView messages(ChatActivity chat) {
		return chat.findViewById(R.id.listview);
	}

	private static ChatMessage message(ChatActivity chat, int position) {
		return (ChatMessage) messages(chat).getAdapter().getItem(position);
	}

	/** Sends from the other account to this doctor, as another copy of the app would. */
	private int sendFromFriend(String text) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", friend);
		params.put("userid", me);
		params.put("usertype", 2);
		params.put("msgtype", "text");
		params.put("content", text);
		return request("set.doctorchat.send", params).getDataOne(SendResult.class).getCurid();
	}

	/** The id of the last message between the two, as the server's history gives it. */
	private static int lastIdBetween(int doctorId, int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		params.put("userid", userId);
		params.put("usertype", 2);
		params.put("lastmsgid", 0);
		return Resp.gson.fromJson(request("get.user.chatlog", params).data, ChatLog[].class)[0].getId();
	}

	@Test
	public void typedTextIsSentShownOnTheRightAndStoredWithItsId() {
		ChatActivity chat = openChat();
		assertEquals("王医生", ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
		EditText input = chat.findViewById(R.id.et_Content);
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(messages(chat).getAdapter() == null || messages(chat).getAdapter().getCount() == 0);

		input.setText("您好");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", input.getText().toString());
		assertFalse(message(chat, 0).getMsgType());
		assertEquals("您好", message(chat, 0).getText());
		Cursor c = chat.getContentResolver().query(ChatLogProvider.CONTENT_URI, null, "userid = ?",
				new String[]{String.valueOf(friend)}, null);
		waitFor(() -> c.requery() && c.moveToFirst());
		assertEquals("您好", c.getString(c.getColumnIndex("text")));
		assertEquals(String.valueOf(lastIdBetween(me, friend)), c.getString(c.getColumnIndex("msgid")));
		List<MainBean> near = (List<MainBean>) CacheData.readObject("near" + me);
		assertEquals(friend, near.get(0).userId1);
		assertEquals("您好", near.get(0).topMessage);
		View row = messages(chat).getAdapter().getView(0, null, messages(chat));
		assertEquals("您好", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
	}
}
