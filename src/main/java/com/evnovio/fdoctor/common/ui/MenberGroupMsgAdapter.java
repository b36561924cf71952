/*
 * Lists the group messages the doctor has sent, one row per GroupMsgRet, showing its send time and
 * text in list order. The adapter keeps the caller's list reference rather than a copy. After
 * changing that list, the caller has to call setList or notifyDataSetChanged.
 */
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
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.DateUtil;

import java.util.List;

/**
 * Group messages the doctor has sent: the send time and the text of each.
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
			// Passing the parent with false gives the row the parent's layout params without
			// attaching it, because the list adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_member_groupmsg, parent, false);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_Content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMsgRet msg = getItem(position);
		holder.content.setText(msg.getContent());
		// An empty or null ctime shows as blank instead of being passed to DateUtil.getDate.
		holder.time.setText(TextUtils.isEmpty(msg.getCtime()) ? "" : DateUtil.getDate(msg.getCtime()));
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView content;
	}
}
