/*
 * Supplies ListView rows for chat groups: setData stores the list and refreshes the view, getCount
 * treats a missing list as empty, and getView inflates or reuses a row and writes the group's name
 * into it. Row ids are plain positions, so they shift when the list is reordered.
 */
package com.evnovio.fdoctor.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.util.CollectionUtils;

import java.util.List;

/**
 * Chat groups by name, in the order given.
 */
public class GroupListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, not copied, so a caller that refills it later must call
	 * notifyDataSetChanged, as GroupSearchActivity does after each search.
	 */
	private List<GroupListRet> data;

	public GroupListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list, so row positions are positions in that list.
	 */
	public void setData(List<GroupListRet> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero rows.
		return CollectionUtils.isEmpty(data) ? 0 : data.size();
	}

	@Override
	public GroupListRet getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as tag, so findViewById runs once per
		// inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
			holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.groupName.setText(getItem(position).getName());
		return convertView;
	}

	static class ViewHolder {
		TextView groupName;
	}
}
