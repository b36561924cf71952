package com.evnovio.fdoctor.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

/**
 * Friends to pick for a group. Tapping a row flips the friend's picked flag between 0 and 1 on the
 * caller's own Friend object. picked -1 marks someone already in the group: shown checked and
 * greyed out, and a tap leaves it alone.
 */
public class MemberListAdapter extends BaseAdapter {

	private Context context;
	private List<Friend> data;

	public MemberListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list, so picks made here are read from that list.
	 */
	public void setData(List<Friend> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero rows.
		return CollectionUtils.isEmpty(data) ? 0 : data.size();
	}

	@Override
	public Friend getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.member_list_item, parent, false);
			holder.icon = (NetworkImageView) convertView.findViewById(R.id.member_icon);
			holder.name = (TextView) convertView.findViewById(R.id.member_name);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.selectBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Friend friend = getItem(position);
		// Default and error images are set on every bind because the row may be recycled.
		holder.icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
		holder.icon.setErrorImageResId(R.drawable.default_avatar_shadow);
		if (!TextUtils.isEmpty(friend.getIcon())) {
			holder.icon.setImageUrl(friend.getIcon().trim(), HttpManager.imageLoader);
		} else {
			// An empty URL clears an avatar left from a recycled row, so the default shows.
			holder.icon.setImageUrl("", HttpManager.imageLoader);
		}
		// With a note name the row reads e.g. "Ann(Bob)"; without a real name, just "Ann".
		if (!TextUtils.isEmpty(friend.getNotename()) && !TextUtils.isEmpty(friend.getRealName())) {
			holder.name.setText(friend.getNotename() + "(" + friend.getRealName() + ")");
		} else if (!TextUtils.isEmpty(friend.getNotename())) {
			holder.name.setText(friend.getNotename());
		} else {
			holder.name.setText(friend.getRealName());
		}
		bindPicked(holder, friend);
		// The listener is set on every bind, so a recycled row toggles the friend it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (friend.getPicked() == -1) {
					return;
				}
				friend.setPicked(friend.getPicked() == 1 ? 0 : 1);
				bindPicked(holder, friend);
			}
		});
		return convertView;
	}

	private void bindPicked(ViewHolder holder, Friend friend) {
		holder.selectBox.setChecked(friend.getPicked() != 0);
		holder.selectBox.setEnabled(friend.getPicked() != -1);
	}

	static class ViewHolder {
		NetworkImageView icon;
		TextView name;
		CheckBox selectBox;
	}
}
