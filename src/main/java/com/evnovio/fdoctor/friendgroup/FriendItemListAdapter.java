/*
 * Binds a list of HomePatientInfo to rows of home_patient_list_item. Each row shows an avatar, an
 * unread badge, a display name, a top message, a time and a symptom line. getView inflates a row
 * only when no recycled view is offered and caches its child views in a ViewHolder stored as the
 * view's tag. Every field is rewritten or hidden on each bind, so a recycled row keeps nothing
 * from its earlier item.
 */
package com.evnovio.fdoctor.friendgroup;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

public class FriendItemListAdapter extends BaseAdapter {
	
	/**
	 * The list is kept as passed in, and getCount and getItem read it directly on each call.
	 */
	List<HomePatientInfo> list;
	Context context;
	
	public static final String TAG="FriendItemListAdapter";

	public FriendItemListAdapter(Context context, List<HomePatientInfo> list) {

		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i(TAG, "getView position = " + position);
		ViewHolder viewHolder;
		final HomePatientInfo info = list.get(position);
		Log.i(TAG, ":"+String.valueOf(list.get(position)));
		Log.i(TAG, "::"+list.size());
		if (convertView == null) {

			viewHolder = new ViewHolder();
			// Inflating with a null parent drops the root layout parameters from the XML.
			convertView = LayoutInflater.from(context).inflate(R.layout.home_patient_list_item, null);
			viewHolder.icon = (NetworkImageView)convertView.findViewById(R.id.home_patient_icon);
			viewHolder.name=(TextView)convertView.findViewById(R.id.home_patient_name);
			viewHolder.topMessage=(TextView)convertView.findViewById(R.id.home_top_messgae);
			viewHolder.symptom =(TextView)convertView.findViewById(R.id.home_symptom);
			viewHolder.time=(TextView)convertView.findViewById(R.id.home_time);
			viewHolder.messageCount=(TextView)convertView.findViewById(R.id.home_patient_msg_count);
			convertView.setTag(viewHolder);
	
		} else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Set on every bind, because a recycled view may have shown another item's image.
		viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic);
		
		if(info.getIcon()!=null&&info.getIcon().trim().length()>0){
			
			viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);
			viewHolder.icon.setImageUrl(info.getIcon(), HttpManager.imageLoader);
		}else{
			// A null URL cancels any load still pending from the row's earlier item and shows the
			// default image.
			viewHolder.icon.setImageUrl(null, HttpManager.imageLoader);
		}
		
		// The badge appears only for counts above zero. Zero or negative counts hide it.
		if (info.getMsgCount()>0){
			viewHolder.messageCount.setText(String.valueOf( info.getMsgCount()));
			viewHolder.messageCount.setVisibility(View.VISIBLE);
		}else{
			viewHolder.messageCount.setVisibility(View.GONE);
		}
		// With a non-blank note the name reads "A(B)" for note A and name B, otherwise it is just
		// the name. If the name is null the result stays empty even when a note exists.
		String nameString="";
		if(info.getName()!=null){
			if(info.getNotename()!=null&&info.getNotename().trim().length()>0){
				nameString=info.getNotename()+"("+info.getName()+")";
			}else {
				nameString=info.getName();
			}
		}
		
		// gray out the part in parentheses
				int index=nameString.indexOf('(');
				
				if(-1!=index){
					SpannableString spannable=new SpannableString(nameString);
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray)), index, nameString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.name.setText(spannable);
				}else{
					viewHolder.name.setText(nameString);
				}
				
				if (info.getTopMessage()!=null&&info.getTopMessage().trim().length()>0) {
					viewHolder.topMessage.setText(info.getTopMessage());
					viewHolder.topMessage.setVisibility(View.VISIBLE);
				}else{
					viewHolder.topMessage.setVisibility(View.GONE);
				}
				
				// Unlike the top message, the time is not trimmed, so a value made only of spaces
				// still shows.
				if(info.getTime()!=null&&info.getTime().length()>0){
					viewHolder.time.setText(info.getTime());
					viewHolder.time.setVisibility(View.VISIBLE);
					
				}else{
					viewHolder.time.setVisibility(View.GONE);
				}
				
				if(info.getDescribe()!=null&&info.getDescribe().length()>0){
					viewHolder.symptom.setText(context.getString(R.string.symptom, info.getDescribe()));
				}else{
					// The text is cleared rather than the view hidden, so the line keeps its space
					// in the row.
					viewHolder.symptom.setText("");
				}
		return convertView;
	}
	
	/**
	 * Holds the row's child views so that getView avoids repeating findViewById on recycled rows.
	 */
	class ViewHolder {
		
		public NetworkImageView icon;//photo
		public TextView time;
		public TextView messageCount;//message number
		public TextView symptom;
		public TextView name;
		public TextView topMessage;
	}

}
