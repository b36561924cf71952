/*
 * Binds a list of News items to rows, each row with a delete control that passes its position to
 * an OnDeleteListioner. setList replaces the list and refreshes the view. The delete flag is only
 * stored and read back through isDelete, and getView never checks it. Type 0 rows show uname,
 * types 1 and 2 show the title, and any other type leaves the row's text as it was.
 */
package com.evnovio.fdoctor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.fdoctor.model.News;
import com.evnovio.fdoctor.scrolldelete.OnDeleteListioner;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private boolean delete=false;
	private OnDeleteListioner mOnDeleteListioner;
	private List<News> m_List = null;

	/**
	 * 设置是否为删除状态
	 */
	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * 是否为删除状态
	 */
	public boolean isDelete() {
		return delete;
	}

	public void setOnDeleteListioner(OnDeleteListioner mOnDeleteListioner) {
		this.mOnDeleteListioner = mOnDeleteListioner;
	}

	public void setList(List<News> lst) {
		m_List = lst;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (m_List == null) ? 0 : m_List.size();

	}

	@Override
	public Object getItem(int position) {
		// setList must have been called with a list first, since this reads m_List directly.
		return m_List.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_news,
					null);
		}
		TextView delete = (TextView) convertView.findViewById(R.id.delete);

		// A new listener is made on each bind and captures the final position, so a recycled row
		// reports its current position.
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOnDeleteListioner != null) {
					mOnDeleteListioner.onDelete(position);
				}
			}
		};
		delete.setOnClickListener(mOnClickListener);

		News content = m_List.get(position);
		// The tag holds the News item itself, so callers can get the entry back from the row view.
		convertView.setTag(content);
		if (content.getType() == 0)
			((TextView) convertView.findViewById(R.id.news_content))
					.setText(content.getUname());
		else if (content.getType() == 1) {
			((TextView) convertView.findViewById(R.id.news_content))
					.setText(content.getTitle());
		} else if (content.getType() == 2) {
			((TextView) convertView.findViewById(R.id.news_content))
					.setText(content.getTitle());
		}
		return convertView;
	}

	public interface OnItemClickListener {
		void onItemClick(News content);
	}
}
