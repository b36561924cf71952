package com.evnovio.fdoctor.friendgroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.util.CollectionUtils;

import java.util.List;

/**
 * Friend groups by title, as in the group drop-down. With isflag set (the edit screen) each row
 * also shows an edit mark.
 */
public class FriendGroupAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list itself, so removing a group there and notifying shows the change.
	 */
	private List<PopBean> groupList;
	private Boolean isflag = false;

	public FriendGroupAdapter(Context context, List<PopBean> groupList) {
		this.context = context;
		this.groupList = groupList;
	}

	public void setIsflag(Boolean isflag) {
		this.isflag = isflag;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return CollectionUtils.isEmpty(groupList) ? 0 : groupList.size();
	}

	@Override
	public PopBean getItem(int position) {
		return groupList.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.popview_item, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.tv);
			holder.edit = (ImageView) convertView.findViewById(R.id.pop_edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PopBean bean = getItem(position);
		// A null entry shows as an empty row rather than throwing.
		holder.title.setText(bean == null ? "" : bean.getTitle());
		holder.edit.setVisibility(Boolean.TRUE.equals(isflag) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView edit;
	}
}
