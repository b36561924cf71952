/*
 * Feeds MedicalHistory records into a ListView, one row per record showing its notes, add time and
 * first image. The data comes in through setList, which also redraws the rows. Rows are recycled
 * through a ViewHolder kept in each row view's tag.
 */
package com.evnovio.fdoctor.chat.extend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.MedicalHistory;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

public class MedicalHistoryAdapter extends BaseAdapter{

	private List<MedicalHistory> list;
	private Context mContext;
	
	public MedicalHistoryAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the caller's list by reference rather than copying it, so later edits to that list
	 * show after the next notifyDataSetChanged.
	 */
	public void setList(List<MedicalHistory> list){
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The row count is zero unless CollectionUtils reports the list as non-empty.
		return CollectionUtils.isNotEmpty(list)? list.size() : 0;
	}

	@Override
	public MedicalHistory getItem(int position) {
		return CollectionUtils.isNotEmpty(list) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder() ;
			convertView = View.inflate(mContext, R.layout.item_medical_history, null);
			viewHolder.medicalNote = (TextView) convertView.findViewById(R.id.medical_note);
			viewHolder.medicalTime = (TextView) convertView.findViewById(R.id.medical_time);
			viewHolder.medicalImg = (NetworkImageView) convertView.findViewById(R.id.medical_img);
			convertView.setTag(viewHolder);//连接View和TAG
		}else {
			viewHolder =(ViewHolder) convertView.getTag();
		}
		MedicalHistory mh = list.get(position);
		if(mh!=null){
			viewHolder.medicalNote.setText(mh.getNotes());
			viewHolder.medicalTime.setText(mh.getAddtime());
			// Only the first image of a record is shown. A record with no images hides the image
			// view, so a recycled row does not keep the previous record's picture.
			if(CollectionUtils.isNotEmpty(mh.getImgs())){
				viewHolder.medicalImg.setImageUrl(mh.getImgs().get(0).getImg(), HttpManager.imageLoader);
				viewHolder.medicalImg.setVisibility(View.VISIBLE);
			}else{
				viewHolder.medicalImg.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	//元素
	class ViewHolder{
		TextView medicalNote;//病历描述
		TextView medicalTime;//病历时间
		NetworkImageView medicalImg;//病例照片
	}

}
