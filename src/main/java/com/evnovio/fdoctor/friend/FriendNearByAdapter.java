/*
 * Binds SearchedFriend results to item_friend_nearby rows showing avatar, name, distance, a tag
 * image for the user type, and either an added marker or an add button. A row whose getMyfirend is
 * 0 gets a visible add button that hands that row's friend to the FriendNearOnItemClickListener.
 * Any other value shows the marker and removes the button's listener. setList replaces the backing
 * list and redraws, and a null or empty list gives zero rows.
 */
package com.evnovio.fdoctor.friend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

/**
 * 附近的好友列表
 *
 */
public class FriendNearByAdapter extends BaseAdapter {
	private Context mContext;
	private List<SearchedFriend> list;

	public FriendNearByAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return CollectionUtils.isEmpty(list) ? 0 : list.size();
	}

	@Override
	public SearchedFriend getItem(int position) {
		return CollectionUtils.isEmpty(list) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their holder in the tag, so the branches below reset button
		// visibility and listener on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_friend_nearby, null);
			holder.friend_icon = (NetworkImageView) convertView.findViewById(R.id.friend_icon);
			holder.friend_name = (TextView) convertView.findViewById(R.id.friend_name);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.friend_type = (ImageView) convertView.findViewById(R.id.friend_type);
			holder.addedTV = convertView.findViewById(R.id.addedTV);
			holder.add_btn = convertView.findViewById(R.id.add_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SearchedFriend friend = getItem(position);
		if (friend != null) {

			// The default image covers loading, while the error image is set only when an icon URL
			// exists.
			holder.friend_icon.setDefaultImageResId((R.drawable.doctor_ranking_preinstall_pic));
			if (friend.getIcon() != null) {
				holder.friend_icon.setErrorImageResId(R.drawable.doctor_ranking_preinstall_pic);
				holder.friend_icon.setImageUrl(friend.getIcon(), HttpManager.imageLoader);
			}

			holder.friend_name.setText(friend.getRealname());
			// The distance number is shown as is, followed by a fixed suffix; a distance of 350
			// shows as 350m and then the rest of the suffix.
			holder.distance.setText(String.valueOf(friend.getDistance())+"m以内");
			// Only the three listed user types set a tag image; any other value leaves whatever
			// image the view already had.
			switch (friend.getUsertype()) {
			case Constants.USER_TYPE_PATIENT:
				holder.friend_type.setImageResource(R.drawable.patient_tag);
				break;
			case Constants.USER_TYPE_FAMILY_MEMBER:
				holder.friend_type.setImageResource(R.drawable.family_member_tag);
				break;
			case Constants.USER_TYPE_DOCTOR:
				holder.friend_type.setImageResource(R.drawable.doctor_tag);
				break;

			}
			if(friend.getMyfirend() == 0){
				holder.addedTV.setVisibility(View.GONE);
				holder.add_btn.setVisibility(View.VISIBLE);
				holder.add_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener set, taps do nothing.
						if(clickListener!=null)
							clickListener.addFriend(friend);
					}
				});
			}else{
				holder.addedTV.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the button's space in the layout, and clearing
				// the listener stops a recycled row from adding a friend it showed earlier.
				holder.add_btn.setVisibility(View.INVISIBLE);
				holder.add_btn.setOnClickListener(null);
			}
		}
		return convertView;
	}

	public void setList(List<SearchedFriend> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	class ViewHolder {
		NetworkImageView friend_icon;
		TextView friend_name, distance;
		ImageView friend_type;
		View addedTV, add_btn;
	}

	FriendNearOnItemClickListener clickListener;

	public void setClickListener(FriendNearOnItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface FriendNearOnItemClickListener {
		void addFriend(SearchedFriend friend);
	}

}
