package com.evnovio.fdoctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.FastReply;
import com.evnovio.fdoctor.scrolldelete.OnDeleteListioner;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick replies for a DelSlideListView. Each row is the reply text, as wide as the list, followed
 * by a delete button that lies past the right edge until the row slides. Tapping the button
 * reports the row position to the OnDeleteListioner.
 */
public class ReplyAdatper extends BaseAdapter {

	private List<FastReply> list = new ArrayList<FastReply>();
	private OnDeleteListioner mOnDeleteListioner;

	public ReplyAdatper() {
		super();
	}

	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner) {
		this.mOnDeleteListioner = onDeleteListioner;
	}

	/**
	 * Replaces the shown list with the caller's list. A null list empties the adapter.
	 */
	public void addData(List<FastReply> list) {
		this.list = list == null ? new ArrayList<FastReply>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FastReply getItem(int position) {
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_list_item, parent, false);
			holder.content = (TextView) convertView.findViewById(R.id.tv_Content);
			holder.delete = (Button) convertView.findViewById(R.id.delete);
			// One listener per row view. It reads the position from the button's tag, which is
			// set on every bind, so a recycled row deletes the reply it now shows.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnDeleteListioner != null) {
						mOnDeleteListioner.onDelete((Integer) v.getTag());
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A row slid open before recycling is shown closed again.
		convertView.scrollTo(0, 0);
		holder.content.setText(getItem(position).content);
		holder.delete.setTag(position);
		return convertView;
	}

	static class ViewHolder {
		TextView content;
		Button delete;
	}
}
