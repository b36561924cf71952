/*
 * Binds friend applications to item_friend_apply rows, each showing the applicant's avatar and
 * name plus one action view. Rows whose getIsaudit is 1 show a gray confirmed label with no click
 * handling. Other rows show a green confirm button that passes that row's FriendApply to the
 * listener given to setClickListener. setList swaps the backing list and redraws.
 */
package com.evnovio.fdoctor.friend;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.vo.FriendApply;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

/**
 * 好友申请
 *
 */
public class FriendApplyAdapter extends BaseAdapter {
	private Context mContext;
	private List<FriendApply> list;
	public FriendApplyAdapter(Context context){
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// A null or empty list counts as zero rows, so the adapter can be attached before setList
		// is first called.
		return CollectionUtils.isEmpty(list) ? 0 : list.size();
	}
	@Override
	public FriendApply getItem(int position) {
		return CollectionUtils.isEmpty(list) ? null : list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a reused convertView carries its holder in the tag, so each branch
		// below must reset the color, background, listener and text it changes.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_friend_apply, null);
			holder.apply_icon = (NetworkImageView)convertView.findViewById(R.id.apply_icon);
			holder.apply_name = (TextView)convertView.findViewById(R.id.apply_name);
			holder.agree_apply = (TextView)convertView.findViewById(R.id.agree_apply);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final FriendApply apply = getItem(position);
		if(apply != null){
			// The placeholder is set before any URL so it shows while loading and when the URL is
			// blank or fails.
			holder.apply_icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
			holder.apply_icon.setErrorImageResId(R.drawable.default_avatar_shadow);
			// Surrounding whitespace is trimmed from the stored URL before loading.
			if(!TextUtils.isEmpty(apply.getIcon())){
				holder.apply_icon.setImageUrl(apply.getIcon().trim(), HttpManager.imageLoader);
			}
			holder.apply_name.setText(apply.getRealName());
			if(apply.getIsaudit() == 1){ //已同意添加好友的申请
				holder.agree_apply.setTextColor(mContext.getResources().getColor(R.color.button_gray));
				holder.agree_apply.setBackgroundResource(0);
				// Clearing the listener stops a recycled row that once held a pending application
				// from still calling onAgree.
				holder.agree_apply.setOnClickListener(null);
				holder.agree_apply.setText(R.string.news_confirmed);
			}else{ //未处理的申请
				holder.agree_apply.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.agree_apply.setBackgroundResource(R.drawable.solid_corner_light_green_bg);
				holder.agree_apply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener set, taps do nothing.
						if(clickListener !=null)
							clickListener.onAgree(apply);
					}
				});
				holder.agree_apply.setText(R.string.appointment_confirm);
			}
			
		}
		return convertView;
	}
	
	public void setList(List<FriendApply> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	class ViewHolder{
		NetworkImageView apply_icon;
		TextView apply_name,agree_apply;
	}
	private OnItemClickListener clickListener;
	
	public void setClickListener(OnItemClickListener clickListener) {
		this.clickListener = clickListener;
	}
	public interface OnItemClickListener{
		public void onAgree(FriendApply apply);
	}
}
