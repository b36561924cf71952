/*
 * Builds one list from three stacked sections: four fixed entry rows at positions 0 to 3, then one
 * row per name in stringArr, then phone contacts. A name row reads its friend from list at the
 * same offset (position - 4), so stringArr and list must be parallel and in the same order, while
 * getItem looks the name up in map instead. The last section reads contacts, which setContacts
 * copies and removeEquals prunes of any displayName equal to a friend's name; getContact turns a
 * list position back into an index in that section. Contact photos are read from the system
 * contacts provider inside getView, on the calling thread.
 */
package com.evnovio.fdoctor.search;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.evnovio.fdoctor.task.ContactBean;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchListAdapter extends BaseAdapter {

	private final static String TAG = "SearchListAdapter";

	/**
	 * getItem looks this map up by a stringArr entry; the constructor replaces this initial empty
	 * map with the caller's map.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	
	private List<HomePatientInfo> list;
    private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Names of the middle section: its length decides where the contact rows start, and each
	 * name's first character drives the letter headers.
	 */
	private String[] stringArr;
	/**
	 * The adapter owns this list: setContacts replaces its content but not the reference, so
	 * removeEquals never prunes the caller's list.
	 */
	private ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();

	public SearchListAdapter(Context context, String[] stringArr,
			Map<String, String> map, List<HomePatientInfo> list) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.stringArr = stringArr;
		this.map = map;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The four fixed rows are always counted: 10 names and 3 contacts give 17 rows, and a null
		// stringArr gives 4 plus the contacts.
		return (stringArr == null ? contacts.size() + 4 : stringArr.length + 4
				+ contacts.size());
	}

	@Override
	public Object getItem(int position) {
		// Only name rows return a value; fixed rows and contact rows give null, and so does a name
		// that is not in map.
		if (position > 3 && stringArr != null
				&& position < stringArr.length + 4) {
			return map.get(stringArr[position - 4]);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "DefaultLocale", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "SearchList getView position = " + position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.search_list_item,
					null);

			holder = new ViewHolder();
			holder.firstCharHintTextView = (TextView) convertView
					.findViewById(R.id.text_first_char_hint);
			holder.portrait = (NetworkImageView) convertView
					.findViewById(R.id.portrait);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.nickname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The fixed rows pass an empty URL, so each shows only its drawable icon; only row 0 shows
		// the header view, and its text is empty.
		if (position < 4) {
			switch (position) {
			case 0:
				// 第1位是新的朋友
				holder.firstCharHintTextView.setVisibility(View.VISIBLE);
				holder.firstCharHintTextView.setText("");
				holder.portrait
						.setDefaultImageResId(R.drawable.icon_new_friend);
				holder.portrait
						.setErrorImageResId(R.drawable.icon_new_friend);

				holder.portrait.setImageUrl("",
						HttpManager.imageLoader);
				holder.nameTextView.setText(R.string.new_friend);
				break;
			case 1:
				// 第2位是群聊
				holder.firstCharHintTextView.setVisibility(View.GONE);
				holder.portrait
						.setDefaultImageResId(R.drawable.icon_group_chat);
				holder.portrait
						.setErrorImageResId(R.drawable.icon_group_chat);
				holder.portrait.setImageUrl("",
						HttpManager.imageLoader);

				holder.nameTextView.setText(R.string.group_chat);
				break;
			case 2:
				// 第3位是群发消息
				holder.firstCharHintTextView.setVisibility(View.GONE);
				holder.portrait
						.setDefaultImageResId(R.drawable.icon_group_msg);
				holder.portrait
						.setErrorImageResId(R.drawable.icon_group_msg);
				holder.portrait.setImageUrl("",
						HttpManager.imageLoader);

				holder.nameTextView.setText(R.string.group_message);
				break;
			case 3:
				holder.firstCharHintTextView.setVisibility(View.GONE);
				holder.portrait
						.setDefaultImageResId(R.drawable.icon_nearby);
				holder.portrait
						.setErrorImageResId(R.drawable.icon_nearby);
				holder.portrait.setImageUrl("",
						HttpManager.imageLoader);

				holder.nameTextView.setText(R.string.nearby_people);

				break;
			default:
				break;
			}
		} else {
			// Positions 4 to count+3 are name rows, so any later position belongs to a contact.
			int count = stringArr == null ? 0 : stringArr.length;
			if (position > count + 3) {
				// Example: with 10 names, position 14 gives contactIndex = 0, the first contact.
				int contactIndex = position - 4 - (stringArr == null ? 0 : stringArr.length);

				// Only the first contact row shows the invitation header, where the unregistered
				// friends begin; the other rows clear it so a recycled view does not keep it.
				if (contactIndex == 0) { // 第一个未注册的好友
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					holder.firstCharHintTextView.setText("以下朋友还没有注册，赶快邀请他们吧");
				} else {
					holder.firstCharHintTextView.setVisibility(View.GONE);
					holder.firstCharHintTextView.setText("");
				}
				
				ContactBean contact = contacts.get(contactIndex);
				

				holder.portrait
						.setDefaultImageResId(R.drawable.default_avatar_shadow);
				holder.portrait
						.setErrorImageResId(R.drawable.default_avatar_shadow);
				// Drops a request the recycled view may still have pending for a friend's avatar.
				holder.portrait.setImageUrl("", HttpManager.imageLoader);

				// A photo_id of 0 means no photo; otherwise the photo stream is opened by
				// contactId and decoded right here in getView.
				if (contact.photo_id != 0) {
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contact.contactId);
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(
									context.getContentResolver(), uri);
					// When there is a stream, it is closed after decoding, and an IOException from
					// close is ignored.
					Bitmap contactPhoto = BitmapFactory.decodeStream(input);
					try {
						if (input != null) {
							input.close();
						}
					} catch (IOException e) {
					}
					holder.portrait.setImageBitmap(contactPhoto);
				} else {
					holder.portrait
							.setImageResource(R.drawable.default_avatar_shadow);
				}
				holder.nameTextView.setText(contact.displayName);

				
			} else { // ABCDEFG好友列表
				// Name rows read the friend at position - 4; a null list, or one shorter than
				// that, leaves item null.
				HomePatientInfo item = null;
				if (list != null && list.size() > (position - 4)) {
					item = list.get(position - 4);
				}

				String nameString = "";
				if(item != null 
						&& item.getNotename() != null && item.getNotename().length() > 0){
					// With a note name the row reads "Note(Name)": note "Ab" and name "Cd" give
					// "Ab(Cd)", and the greying below covers "(Cd)" from index 2 to 6.
					nameString = item.getNotename() + "(" + item.getName() + ")";
				}else{
					// When item is null, the exception from getName is swallowed and nameString
					// stays "".
					try{
						nameString = item.getName();
					}catch(Exception e){}
				}
				
				// getName may return null, which becomes "" so that indexOf below can run.
				if (nameString == null) {
					nameString = "";
				}

				int index = nameString.indexOf('(');

				if (-1 != index) {

					SpannableString spannable = new SpannableString(nameString);

					ForegroundColorSpan span = new ForegroundColorSpan(context
							.getResources().getColor(R.color.gray));
					spannable.setSpan(span, index, nameString.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.nameTextView.setText(spannable);

				} else { // 名字中没有括号
					holder.nameTextView.setText(nameString);

				}

				holder.portrait
						.setDefaultImageResId(R.drawable.default_avatar_shadow);
				holder.portrait
						.setErrorImageResId(R.drawable.default_avatar_shadow);

				// A blank icon still goes through setImageUrl with "", so a recycled row shows the
				// default avatar instead of an earlier image.
				if (item != null && item.getIcon() != null && item.getIcon().trim().length() > 0) {
					holder.portrait.setImageUrl(item.getIcon().trim(), HttpManager.imageLoader);
				} else {
					holder.portrait.setImageUrl("", HttpManager.imageLoader);
				}

				// The header compares this name's first character with the previous name's. For
				// the first name row (position 4) i is -1 and pre stays ' ', so that row always
				// gets a header.
				int i = position - 5;

				char pre = ' ';
				if (i >= 0) {
					pre = stringArr[i].charAt(0);
				}

				// 比较上次的是否是同一个
				char now = stringArr[position - 4].charAt(0);
				// Non-letters collapse to '#', so all names starting with a digit or symbol share
				// one header; the ' ' marker is kept so that the first row still differs.
				if ((pre != ' ') && (pre < 'A' || pre > 'Z')
						&& (pre < 'a' || pre > 'z')) {
					pre = '#';
				}

				if ((now < 'A' || now > 'Z') && (now < 'a' || now > 'z')) {
					now = '#';
				}

				// For example, "apple", "avocado", "beet" show the headers A, none, B.
				if (now != pre) {
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					holder.firstCharHintTextView.setText(String.valueOf(now)
							.toUpperCase());
				} else {
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView firstCharHintTextView;
		public NetworkImageView portrait;
		public TextView nameTextView;
	}

	public String[] getStringArr() {
		return stringArr;
	}

	/**
	 * Replacing stringArr changes getCount and the position of every row; this setter does not
	 * notify the adapter, so the caller must.
	 */
	public void setStringArr(String[] stringArr) {
		this.stringArr = stringArr;
	}
	
	/**
	 * Prunes contacts against the new friend list but does not notify the adapter, unlike
	 * setContacts.
	 */
	public void setList(List<HomePatientInfo> list) {
		this.list = list;
		removeEquals();
	}

	/**
	 * Copies the given contacts, drops those whose displayName equals a friend's name, then
	 * refreshes the list.
	 */
	public void setContacts(ArrayList<ContactBean> contacts) {
		this.contacts.clear();
		this.contacts.addAll(contacts);
		removeEquals();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Reverses the contact-row mapping used in getView and is only valid for positions after the
	 * name rows: 10 names and position 15 give contact 1.
	 */
	public ContactBean getContact(int position) {
		int contactIndex = position - 4 - (stringArr == null ? 0 : stringArr.length);

		return contacts.get(contactIndex);
	}
	
	
	private void removeEquals(){
		if(list == null || contacts == null){
			return;
		}
		
		
		// Walks contacts backwards so that remove(k) does not shift entries still to be checked;
		// every contact whose name matches any friend's name exactly is removed, so two contacts
		// named "Ab" both go when a friend is named "Ab".
		for(int i=0;i<list.size();i++){
			for(int k=contacts.size() - 1;k>-1;k--){
				if(list.get(i).getName() != null && list.get(i).getName().equals(contacts.get(k).displayName)){
					contacts.remove(k);
				}
			}
		}
	}
}
