/*
 * Binds a list of SearchedFriend records to rows of the item_friend_rank layout, showing each
 * one's picture, real name and praise count, plus an add button. The button's look and click
 * handling depend on getMyfirend(). The owner supplies rows through setList and a callback through
 * setListener. A click on an enabled button hands that row's friend to the callback.
 */
package com.evnovio.fdoctor.friend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

public class FriendRankAdapter extends BaseAdapter{
	
	/**
	 * Used only to inflate row layouts in getView.
	 */
	private Context mContext;

	public FriendRankAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Zero rows unless CollectionUtils reports the list as non-empty.
		return CollectionUtils.isNotEmpty(list) ? list.size() : 0;
	}

	@Override
	public SearchedFriend getItem(int position) {
		// Returns null when the list is reported empty; otherwise there is no range check, so
		// position must stay below getCount().
		return CollectionUtils.isEmpty(list) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated once and its child views are kept in a ViewHolder stored in the
		// tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_friend_rank, null);
			viewHolder.doctor_icon = (NetworkImageView) convertView.findViewById(R.id.doctor_icon);
			viewHolder.doctor_name = (TextView) convertView.findViewById(R.id.doctor_name);
			viewHolder.doctor_hospital = (TextView) convertView.findViewById(R.id.doctor_hospital);
			viewHolder.doctor_title = (TextView) convertView.findViewById(R.id.doctor_title);
			viewHolder.doctor_profession = (TextView) convertView.findViewById(R.id.doctor_profession);
			viewHolder.add_btn = (TextView) convertView.findViewById(R.id.add_btn);
			viewHolder.praise = (TextView) convertView.findViewById(R.id.praise);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final SearchedFriend friend = getItem(position);
		if (friend != null) {
			// The placeholder is set on every bind so a row shows it while a picture loads, and
			// the error image covers a failed load.
			viewHolder.doctor_icon.setDefaultImageResId(R.drawable.doctor_ranking_preinstall_pic);
			if (friend.getIcon() != null) {
				viewHolder.doctor_icon.setErrorImageResId(R.drawable.doctor_ranking_preinstall_pic);
				viewHolder.doctor_icon.setImageUrl(friend.getIcon(), HttpManager.imageLoader);
			}
			viewHolder.doctor_name.setText(friend.getRealname());
			
			// Only non-friends can be added
			if(friend.getMyfirend() == 0) {
				viewHolder.add_btn.setBackgroundResource(R.drawable.solid_corner_light_green_bg);
				// The click reads listener when it happens, so a callback set after this row was
				// bound is still used.
				viewHolder.add_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null) listener.onAddFriend(friend);
					}
				});
			}else {
				viewHolder.add_btn.setBackgroundResource(R.drawable.solid_corner_light_gray_bg);
				// A recycled row may still carry the click handler of an earlier friend, so it is
				// cleared here to keep the gray button inert.
				viewHolder.add_btn.setOnClickListener(null);
			}
			viewHolder.praise.setText("赞" + friend.getZan());
		}
		return convertView;
	}
	
	class ViewHolder {
		NetworkImageView doctor_icon;
		TextView doctor_name;
		TextView doctor_hospital;
		TextView doctor_title;
		TextView doctor_profession;
		TextView add_btn;
		TextView praise;
	}
	
	private List<SearchedFriend> list;
	
	/**
	 * Keeps the caller's list object itself and redraws; later changes to that list show up after
	 * the next notifyDataSetChanged.
	 */
	public void setList(List<SearchedFriend> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	public interface OnAddListener{
		void onAddFriend(SearchedFriend friend);
	}
	
	private OnAddListener listener;

	public void setListener(OnAddListener listener) {
		this.listener = listener;
	}
}
