package com.evnovio.fdoctor.common.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.GroupMsgRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.DateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Group messages the doctor has sent: the send time and the text of each. The row reads the
 * message's "content" and "ctime" (seconds) fields through its JSON form, so a message without
 * them shows an empty row.
 */
public class MenberGroupMsgAdapter extends BaseAdapter {

	private Context context;
	private List<GroupMsgRet> list;

	public MenberGroupMsgAdapter(Context context, List<GroupMsgRet> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Keeps the caller's list reference and redraws.
	 */
	public void setList(List<GroupMsgRet> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero rows.
		return CollectionUtils.isEmpty(list) ? 0 : list.size();
	}

	@Override
	public GroupMsgRet getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_member_groupmsg, parent, false);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_Content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JsonObject msg = toJson(getItem(position));
		holder.content.setText(field(msg, "content"));
		holder.time.setText(formatTime(field(msg, "ctime")));
		return convertView;
	}

	/**
	 * The message as Gson writes it; null fields are left out.
	 */
	private JsonObject toJson(GroupMsgRet msg) {
		if (msg == null) {
			return new JsonObject();
		}
		JsonElement element = Resp.gson.toJsonTree(msg);
		return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	/**
	 * The field as text, "" when it is missing, null or not a plain value.
	 */
	private String field(JsonObject msg, String name) {
		JsonElement value = msg.get(name);
		if (value == null || !value.isJsonPrimitive()) {
			return "";
		}
		return value.getAsString();
	}

	/**
	 * Seconds since the epoch as MM-dd HH:mm (今天 HH:mm for today); other text is shown as it is.
	 */
	private String formatTime(String seconds) {
		if (TextUtils.isEmpty(seconds) || !TextUtils.isDigitsOnly(seconds)) {
			return seconds;
		}
		return DateUtil.getDate(seconds);
	}

	static class ViewHolder {
		TextView time;
		TextView content;
	}
}
