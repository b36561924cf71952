/*
 * Backs a single-choice list of groups. Each row shows a group title and a checkbox whose state
 * comes from ischeck, a list of flags parallel to groupList. The owning screen changes those flags
 * through getIscheck and then notifies; rows copy the flags into their checkboxes when drawn.
 */
package com.evnovio.fdoctor.friendgroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnovio.fdoctor.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupAdapter extends BaseAdapter {

	List<PopBean> groupList;
	ViewHolder viewHolder;
	Context context;
	Boolean isflag = false;
	/**
	 * One flag per group, filled with false by the two-argument constructor; it must stay as long
	 * as groupList, since getView reads both by position.
	 */
	private List<Boolean> ischeck = new ArrayList<Boolean>();

	public ChooseGroupAdapter() {
		super();
	}

	/**
	 * Takes a raw List whose elements are read as PopBean; a null list throws at the size call.
	 */
	public ChooseGroupAdapter(Context context,List groupList) {
		this.context=context;
		this.groupList = groupList;
		for (int i = 0; i < groupList.size(); i++) {
			ischeck.add(false);
		}
	}

	public Boolean getIsflag() {
		return isflag;
	}

	public void setIsflag(Boolean isflag) {
		this.isflag = isflag;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_group_item, null);		
			viewHolder.allView = (LinearLayout) convertView.findViewById(R.id.all_view);
			viewHolder.chooseImg=(CheckBox) convertView.findViewById(R.id.choose_img);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.group_name);
			viewHolder.chooseImg.setChecked(ischeck.get(position));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv.setText(groupList.get(position).getTitle());
		viewHolder.chooseImg.setId(position);
		viewHolder.chooseImg.setChecked(ischeck.get(position));
		notifyDataSetChanged();
		return convertView;
	}
	
	class ViewHolder{
		public LinearLayout allView;
		public TextView tv;
		public CheckBox chooseImg;
		}


	public List<Boolean> getIscheck() {
		return ischeck;
	}

	/**
	 * A replacement list must still hold one flag per group.
	 */
	public void setIscheck(List<Boolean> ischeck) {
		this.ischeck = ischeck;
	}

}
