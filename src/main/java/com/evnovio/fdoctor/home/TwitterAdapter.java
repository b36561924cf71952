/*
 * Feeds a list view with a mixed list of TwitterInfo items, each drawn from one shared row layout
 * in which either the short-post block or the journal block is shown according to the item's type.
 * The owner supplies the list with setData, the signed-in doctor's record with setLoginInfo, and
 * one OnClickListener. Row buttons forward edit, delete and open taps to that listener with the
 * bound item. setData does not notify the view, so the caller must request a refresh after
 * changing the list.
 */
package com.evnovio.fdoctor.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

public class TwitterAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Must be set before any type 1 item is drawn, since getView reads its icon and RealName
	 * without a null check.
	 */
	private LoginRet loginInfo;
	private List<TwitterInfo> data;
	private OnClickListener clickListener;

	public TwitterAdapter(Context context) {
		mContext = context;
	}

	public void setLoginInfo(LoginRet loginInfo) {
		this.loginInfo = loginInfo;
	}

	public void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both count as zero rows.
		if (data == null || data.size() <= 0) {
			return 0;
		} else {
			return data.size();
		}
	}

	@Override
	public TwitterInfo getItem(int index) {
		// Only an empty or missing list yields null; otherwise the index goes straight to
		// List.get.
		if (data == null || data.size() == 0) {
			return null;
		} else {
			return data.get(index);
		}
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Rows are recycled: a new row inflates the layout and caches its child views in a
		// ViewHolder stored as the tag, while a reused row takes the holder back from its tag.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_twitter, null);
			holder.twitterRL = convertView.findViewById(R.id.twitterRL);
			holder.journalRL = convertView.findViewById(R.id.journalRL);
			holder.doctorIcon = (NetworkImageView) convertView.findViewById(R.id.doctor_icon);
			holder.doctorName = (TextView) convertView.findViewById(R.id.doctor_name);
			holder.jTitle = (TextView) convertView.findViewById(R.id.jTitle);
			holder.jTime = (TextView) convertView.findViewById(R.id.jTime);
			holder.jContent = (TextView) convertView.findViewById(R.id.jContent);
			holder.tTime = (TextView) convertView.findViewById(R.id.tTime);
			holder.tContent = (TextView) convertView.findViewById(R.id.tContent);
			holder.editBtn = (Button) convertView.findViewById(R.id.edit_btn);
			holder.deleteBtn = (Button) convertView.findViewById(R.id.delete_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/*
		 * 1 说说 2 日志
		 */
		holder.twitterRL.setVisibility(View.GONE);
		holder.journalRL.setVisibility(View.GONE);
		// Both blocks were hidden just above because a recycled row may still show its previous
		// item's block; a null item, or a type other than 1 or 2, leaves the row blank.
		final TwitterInfo info = getItem(position);
		if (info != null) {
			switch (info.getType()) {
			case 1:// 说说
				holder.twitterRL.setVisibility(View.VISIBLE);
				// The default image is set on every bind, and a URL load starts only when the
				// login record's icon is not null.
				holder.doctorIcon.setDefaultImageResId(R.drawable.default_avatar_shadow);
				if (loginInfo.icon != null) {
					holder.doctorIcon.setErrorImageResId(R.drawable.default_avatar_shadow);
					holder.doctorIcon.setImageUrl(loginInfo.icon, HttpManager.imageLoader);
				}
				holder.doctorName.setText(loginInfo.RealName);
				holder.tTime.setText(DateUtil.getDate(info.getCreatetime()));
				holder.tContent.setText(info.getContent());
				// Listeners are replaced on each bind so that a recycled row reports the item it
				// currently shows, not the one it was first made for.
				holder.editBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 编辑说说
						if (clickListener != null){
							clickListener.onEdit(info);
						}
					}
				});
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 删除说说
						if (clickListener != null){
							clickListener.onDelete(info);
						}
					}
				});
				break;
			case 2:// 日志
				holder.journalRL.setVisibility(View.VISIBLE);
				// In journal rows the whole block is the tap target, and it reports onClick rather
				// than edit or delete.
				holder.journalRL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (clickListener != null){
							clickListener.onClick(info);
						}
					}
				});
				holder.jTitle.setText(info.getTitle());
				holder.jTime.setText(DateUtil.getDate(info.getCreatetime()));
				holder.jContent.setText(info.getContent());
				break;
			}
		}
		return convertView;
	}

	class ViewHolder {
		View twitterRL;
		View journalRL;
		NetworkImageView doctorIcon;
		TextView doctorName;
		TextView jTitle;
		TextView jTime;
		TextView jContent;
		TextView tTime;
		TextView tContent;
		Button editBtn;
		Button deleteBtn;
	}

	public static interface OnClickListener {
		void onEdit(TwitterInfo info);
		void onDelete(TwitterInfo info);
		void onClick(TwitterInfo info);
	}

	/**
	 * @return the data
	 */
	public List<TwitterInfo> getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(List<TwitterInfo> data) {
		this.data = data;
	}
}
