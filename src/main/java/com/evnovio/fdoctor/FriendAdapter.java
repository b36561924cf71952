/*
 * Binds a list of TwitterInfo entries to list rows, reusing each inflated row through a ViewHolder
 * kept in the row's tag. getView first hides both blocks and both buttons, then shows only the
 * block that matches the entry's type. Clicks on a block or a button go to the single
 * OnClickListener set by setClickListener, which receives the entry and, for block clicks, its
 * type. setData and setOwnerInfo only store the list references, and neither calls
 * notifyDataSetChanged.
 */
package com.evnovio.fdoctor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.model.FriendRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.List;

/**
 * Shows a doctor's entries of two kinds. Type 1 rows show the twitter block with the page owner's
 * avatar and name, and type 2 rows show the journal block. Rows of any other type, or
 * with a null item, show neither block.
 */
public class FriendAdapter extends BaseAdapter {
	private Context mContext;
	private List<TwitterInfo> data;
	/**
	 * Type 1 rows read only the first element, so this must hold at least one owner before such
	 * rows are shown.
	 */
	List<FriendRet> ownerInfo;

	public void setOwnerInfo(List<FriendRet> ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	private OnClickListener clickListener;

	public void setClickListener(OnClickListener l) {
		clickListener = l;
	}

	public FriendAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		return data != null && data.size() > 0 ? data.size() : 0;
	}

	@Override
	public TwitterInfo getItem(int position) {
		// Gives null only for a null or empty list. Otherwise the call goes straight to the list,
		// so an index out of range still throws.
		return data == null || data.size() == 0 ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child lookups are cached once. A recycled row gets its
		// cached holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_twitter, null);
			holder.twitterRL = convertView.findViewById(R.id.twitterRL);
			holder.journalRL = convertView.findViewById(R.id.journalRL);
			holder.doctorIcon = (NetworkImageView) convertView
					.findViewById(R.id.doctor_icon);
			holder.doctorName = (TextView) convertView
					.findViewById(R.id.doctor_name);
			holder.jTitle = (TextView) convertView.findViewById(R.id.jTitle);
			holder.jTime = (TextView) convertView.findViewById(R.id.jTime);
			holder.jContent = (TextView) convertView.findViewById(R.id.jContent);
			holder.tTime = (TextView) convertView.findViewById(R.id.tTime);
			holder.tContent = (TextView) convertView.findViewById(R.id.tContent);
			holder.editBtn = (Button) convertView.findViewById(R.id.edit_btn);
			holder.deleteBtn = (Button) convertView
					.findViewById(R.id.delete_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The reset comes before the type switch so a recycled row never keeps the block or
		// buttons of the entry it showed before.
		holder.twitterRL.setVisibility(View.GONE);
		holder.journalRL.setVisibility(View.GONE);
		holder.editBtn.setVisibility(View.GONE);
		holder.deleteBtn.setVisibility(View.GONE);
		// The entry is final so the click listeners below capture the entry of this bind, not a
		// later one.
		final TwitterInfo info = getItem(position);
		if (info != null) {
			switch (info.getType()) {
			case 1:
				holder.twitterRL.setVisibility(View.VISIBLE);
				holder.doctorIcon
						.setDefaultImageResId(R.drawable.default_avatar_shadow);
				// The image is loaded through the shared HttpManager.imageLoader only when the
				// owner has an icon URL. Otherwise the default avatar stays.
				if (ownerInfo.get(0).getIcon() != null) {
					holder.doctorIcon
							.setErrorImageResId(R.drawable.default_avatar_shadow);
					holder.doctorIcon.setImageUrl(ownerInfo.get(0).getIcon(),
							HttpManager.imageLoader);
				}
				holder.doctorName.setText(ownerInfo.get(0).getRealname());
				holder.tTime.setText(DateUtil.getDate(info.getCreatetime()));
				holder.tContent.setText(info.getContent());
				// Each bind installs new listeners that replace the old ones, so a recycled row
				// reports its current entry.
				holder.editBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onEdit(info);
						}
					}
				});
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onDelete(info);
						}
					}
				});
				holder.twitterRL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onClick(info, 1);
						}
					}
				});

				break;
			case 2:
				holder.journalRL.setVisibility(View.VISIBLE);
				holder.journalRL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onClick(info, 2);
						}
					}
				});

				holder.jTitle.setText(info.getTitle());
				holder.jTime.setText(DateUtil.getDate(info.getCreatetime()));
				holder.jContent.setText(info.getContent());
				break;

			default:
				break;
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		View twitterRL;
		View journalRL;
		NetworkImageView doctorIcon;
		TextView doctorName;
		TextView tTime;
		TextView tContent;
		TextView jTitle;
		TextView jTime;
		TextView jContent;
		Button editBtn;
		Button deleteBtn;
	}

	/**
	 * For a block click, onClick gets 1 for the twitter block and 2 for the journal block,
	 * matching the entry's type.
	 */
	public interface OnClickListener {
		void onClick(TwitterInfo info, int type);

		void onEdit(TwitterInfo info);

		void onDelete(TwitterInfo info);
	}

	public List<TwitterInfo> getData() {
		return data;
	}

	public void setData(List<TwitterInfo> data) {
		this.data = data;
	}
}
