package com.evnovio.fdoctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.DayArrange;
import com.evnovio.fdoctor.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Day arrangements in the order given. The first entry of each day (yyyy-MM-dd of daytime) uses
 * item_dayarrange1, which carries the date header; the following entries of that day use
 * item_dayarrange2.
 */
public class LogAdapter extends BaseAdapter {

	/**
	 * View types, used as indexes, so they stay within 0..getViewTypeCount()-1.
	 */
	private static final int TYPE_FIRST_OF_DAY = 0;
	private static final int TYPE_SAME_DAY = 1;

	private List<DayArrange> list = new ArrayList<DayArrange>();

	public LogAdapter() {
		super();
	}

	/**
	 * Replaces the shown list with the caller's list. A null list empties the adapter.
	 */
	public void addData(List<DayArrange> list) {
		this.list = list == null ? new ArrayList<DayArrange>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public DayArrange getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 always starts a day; later rows do when their date differs from the row
		// above, so a list out of date order simply shows the header again.
		if (position == 0) {
			return TYPE_FIRST_OF_DAY;
		}
		String day = DateUtil.dayConvertUtilYear(getItem(position).getDaytime() * 1000);
		String preDay = DateUtil.dayConvertUtilYear(getItem(position - 1).getDaytime() * 1000);
		return day.equals(preDay) ? TYPE_SAME_DAY : TYPE_FIRST_OF_DAY;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			// The view type keeps the two layouts apart, so a recycled row has the layout of its
			// type.
			int layout = type == TYPE_FIRST_OF_DAY ? R.layout.item_dayarrange1 : R.layout.item_dayarrange2;
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			holder.date = (TextView) convertView.findViewById(R.id.text_Date);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.details = (TextView) convertView.findViewById(R.id.details);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DayArrange arrange = getItem(position);
		// Only item_dayarrange1 has the date header.
		if (holder.date != null) {
			holder.date.setText(DateUtil.dayConvertUtilYear(arrange.getDaytime() * 1000));
		}
		holder.time.setText(DateUtil.dayConvertUtilDay(arrange.getDaytime() * 1000));
		holder.details.setText(arrange.getTitle());
		holder.name.setText(arrange.getMembername());
		return convertView;
	}

	static class ViewHolder {
		TextView date;
		TextView time;
		TextView details;
		TextView name;
	}
}
