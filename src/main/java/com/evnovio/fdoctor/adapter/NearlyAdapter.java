/*
 * Shows the doctor's recent-contacts list: each MainBean becomes either a person row (type 1) or a
 * group row (any other type) in home_patient_list_item. New data comes in through notifyData,
 * which sorts the list newest first, saves it to CacheData under "near" plus the logged-in userId,
 * and only then makes it the adapter's list and redraws. getView pulls row children through the
 * nested ViewHolder, which keeps them in a SparseArray stored as the row's tag. returnList hands
 * out the live list, not a copy.
 */
package com.evnovio.fdoctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearlyAdapter extends BaseAdapter  {
	List<MainBean> listPatientInfos = new ArrayList<MainBean>();
	Context context;
	String NEAR = "";

	public NearlyAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return listPatientInfos.size();
	}

	@Override
	public MainBean getItem(int position) {
		return listPatientInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_patient_list_item, parent, false);
		}
		// ViewHolder caches each child on first lookup, so recycled rows skip findViewById.
		NetworkImageView icon = ViewHolder.get(convertView, R.id.home_patient_icon);
		TextView name = ViewHolder.get(convertView, R.id.home_patient_name);
		TextView topMessage = ViewHolder.get(convertView, R.id.home_top_messgae);
		TextView symptom = ViewHolder.get(convertView, R.id.home_symptom);
		TextView time = ViewHolder.get(convertView, R.id.home_time);
		TextView messageCount = ViewHolder.get(convertView, R.id.home_patient_msg_count);
		// Type 1 is drawn as a person with a loaded avatar and a composed name; every other value
		// is drawn as a group with a fixed icon and the bean's name field.
		switch(getItem(position).type){
		case 1://病人
			icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
			icon.setErrorImageResId(R.drawable.default_avatar_shadow);
			icon.setTag(getItem(position).userId1);
			int userid1 = Integer.valueOf(String.valueOf(icon.getTag()));
			if (userid1 == getItem(position).userId1) {
				// The avatar URL is loaded only when icon1 has non-blank text; otherwise an empty
				// URL replaces any avatar left from a recycled row, so the default avatar set
				// above shows.
				if(getItem(position).icon1 !=null && !getItem(position).icon1.equals("") && getItem(position).icon1.trim().length()>0){
					icon.setErrorImageResId(R.drawable.list_user_pic);
					icon.setImageUrl(getItem(position).icon1, HttpManager.imageLoader);
				}else{
					icon.setImageUrl("", HttpManager.imageLoader);
				}
			} 
			// If a note name is present, it leads and the real name follows in parentheses. For
			// example, notename "Li" and name1 "Wang" give "Li(Wang)". If name1 is null, the text
			// stays empty.
			String nameString = "";
			if(getItem(position).name1 !=null){
				if(getItem(position).notename !=null && getItem(position).notename.trim().length()>0){
					nameString = getItem(position).notename+"("+getItem(position).name1+")";
				}else{
					nameString = getItem(position).name1;
				}
			}
			// The first '(' anywhere starts the gray span, so "Li(Wang)" grays "(Wang)" from index
			// 2 to 8. A name1 that itself holds '(' is grayed from there even without a note name.
			int index = nameString.indexOf('(');
			if(-1 != index){			//找到一个匹配项  
				SpannableString spannable = new SpannableString(nameString);
				spannable.setSpan(new ForegroundColorSpan(parent.getResources().getColor(R.color.gray)), index, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    name.setText(spannable);
			}else{
				name.setText(nameString);
			}
			// The count text is always set, but it is hidden when zero, so a recycled row never
			// shows a stale badge.
			if(getItem(position).msgCount==0){//未读消息个数  
				messageCount.setVisibility(View.GONE);
			}else{
				messageCount.setVisibility(View.VISIBLE);
			}
			messageCount.setText(String.valueOf(getItem(position).msgCount));
			topMessage.setText(getItem(position).topMessage);
			time.setText(getItem(position).time);
			break;
		default://群组
			icon.setDefaultImageResId(R.drawable.icon_group_chat);
			icon.setErrorImageResId(R.drawable.icon_group_chat);
			icon.setImageUrl("", HttpManager.imageLoader);
			name.setText(getItem(position).name);
			if(getItem(position).msgCount==0){//未读消息个数  
				messageCount.setVisibility(View.GONE);
			}else{
				messageCount.setVisibility(View.VISIBLE);
			}	
			messageCount.setText(String.valueOf(getItem(position).msgCount));
			topMessage.setText(getItem(position).topMessage);
			time.setText(getItem(position).time);
			break;
		}
		return convertView;

	}
	public static class ViewHolder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}
	public List<MainBean> returnList(){
		return listPatientInfos;
	}
	/**
	 * The caller's list is sorted in place and then kept by reference, so later changes to it by
	 * the caller reach this adapter.
	 */
	public void notifyData(List<MainBean> listPatientInfos){
		sortCompa(listPatientInfos);//排序
		SharedPreferences mSharedPrefs = context.getSharedPreferences("login", 0);
		// Without a stored login id the key becomes "near-1". FriendInfoActitity builds the same
		// key to edit this cache.
		int doctorid = mSharedPrefs.getInt("userId", -1);
		NEAR = "near" + doctorid;
		if(NEAR != null){
			// The old entry is deleted before saving, and the save happens after sorting, so the
			// cache holds the sorted order.
			CacheData.deleteDataCache(NEAR);
			CacheData.saveObject(listPatientInfos, NEAR);
		}
		this.listPatientInfos = listPatientInfos;
		this.notifyDataSetChanged();
	}
	/********************************************************************
	 * @描述 //按照时间把MainBean排序
	 ********************************************************************/
	public void sortCompa(List<MainBean> listMain){
		// A null or empty list is left as is.
		if (listMain != null && listMain.size() > 0) {
			Collections.sort(listMain, new Comparator<MainBean>() {  
		        public int compare(MainBean p1, MainBean p2) {  
		            //返回值是int，所以可以按其他类型的参数排序。  
		            return p1.originTime>p2.originTime ? -1 : (p1.originTime<p2.originTime ? 1 : 0);   
		        }
		    });
		}
	}
}
