/*
 * Backs a sorted contact picker: stringArr holds each row's sort key, list holds the
 * HomePatientInfo at the same position, and map looks up an item by key. Each row shows a name, an
 * avatar and a letter header where the first letter changes, and in single-choice mode also a
 * check box. Tapping a row toggles its box and records or clears the chosen doctor in the
 * "m_todoctor" preferences.
 */
package com.evnovio.fdoctor.common.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通信录：列表适配器
 */
public class ChangeMemberPickerAdapter extends BaseAdapter {

	/**
	 * Only SINGLE_CHOICE turns on the check-box logic in getView.
	 */
	public static final int MULTIPLE_CHOICE = 0;
	public static final int SINGLE_CHOICE = 1;
	
	private String[] stringArr;
	private Map<String, String> map = new HashMap<String, String>();
	private List<HomePatientInfo> list;
	private Context context;
	private int choiceMode;
	/**
	 * -1 means nothing is checked. Otherwise it holds a row position; the boxes in checkBoxs whose
	 * tag is that position show the checked row.
	 */
	private int checkedPosition = -1;
	/**
	 * Boxes bound by getView in single-choice mode; the check listener walks this list to uncheck
	 * the earlier choice, and setList empties it.
	 */
	List<CheckBox> checkBoxs = new ArrayList<CheckBox>();
	/**
	 * Set by each row click and read back through isPicked.
	 */
	private boolean picked;//是否勾选

	public ChangeMemberPickerAdapter() {
	}

	/**
	 * stringArr, map and list line up by position; getCount uses stringArr's length, so getView's
	 * list.get(position) needs list to have at least that many entries.
	 */
	public ChangeMemberPickerAdapter(Context context, String[] stringArr, Map<String, String> map, List<HomePatientInfo> list, int choiceMode) {
		this.stringArr = stringArr;
		this.map = map;
		this.list = list;
		this.context = context;
		this.choiceMode = choiceMode;
		
	}
	public ChangeMemberPickerAdapter(Context context, String[] stringArr, Map<String, String> map, List<HomePatientInfo> list) {
		this(context, stringArr, map, list, SINGLE_CHOICE);
	}

	@Override
	public int getCount() {
		return stringArr == null ? 0 : stringArr.length;
	}

	@Override
	public Object getItem(int position) {
		// Looks up the row's key in map; returns null when map is null or empty.
		return map == null || map.isEmpty() ? null : map.get(stringArr[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_member_picker, null);
			holder = new ViewHolder();
			holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);
			holder.portrait = (NetworkImageView) convertView.findViewById(R.id.portrait);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.nickname);
			holder.checkedBtn = (CheckBox) convertView.findViewById(R.id.checkedBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HomePatientInfo info = null;
		if(CollectionUtils.isNotEmpty(list)){
			info = list.get(position);
		 }
		if(info != null){
			String nameString = null;
			if(! TextUtils.isEmpty(info.getNotename())){
				nameString = info.getNotename()+"("+info.getName()+")";
			}else {
				nameString = info.getName();
			}
			if(nameString==null){
				nameString="";
			}

			// Everything from the first '(' to the end is drawn in gray, so for notename A and
			// name B the text "A(B)" shows "(B)" in gray.
			int index = nameString.indexOf('(');
			if(-1!=index){
				SpannableString spannable = new SpannableString(nameString);
				spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray)), index, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameTextView.setText(spannable);
			}else {
				holder.nameTextView.setText(nameString);
			}
			
			holder.portrait.setDefaultImageResId(R.drawable.default_avatar_shadow);
			holder.portrait.setErrorImageResId(R.drawable.default_avatar_shadow);
			if (! TextUtils.isEmpty(info.getIcon())) {
				holder.portrait.setImageUrl(info.getIcon().trim(), HttpManager.imageLoader);
			}
			// The first characters of this key and the previous key are compared after any
			// non-letter is folded to '#'. For example, with keys "Bob", "Bill", "9z", "#k": row 0
			// has ' ' as its previous character and shows "B", row 1 hides the header, row 2 shows
			// "#", and row 3 hides it.
			char pre = position - 1 >= 0 ? stringArr[position - 1].charAt(0) : ' ';
			char c = stringArr[position].charAt(0);
			if (pre != ' ' && (!(pre >= 'A' && pre <= 'Z')) && (!(pre >= 'a' && pre <= 'z'))) {
				pre = '#';
			}
			if ((!(c >= 'A' && c <= 'Z')) && (!(c >= 'a' && c <= 'z'))) {
				c = '#';
			}
			
			if (c != pre) {
				holder.firstCharHintTextView.setVisibility(View.VISIBLE);
				holder.firstCharHintTextView.setText(String.valueOf(c).toUpperCase(Locale.ENGLISH));
			} else {
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}
			
			
			// The tag is reset to the current position on every bind so the listener knows which
			// row a box shows. The listener is attached before setChecked, so re-checking the
			// checked row only records the same position again.
			if (choiceMode == SINGLE_CHOICE) {
				checkBoxs.add(holder.checkedBtn);
				holder.checkedBtn.setTag(position);
				holder.checkedBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// checkedPosition changes only when a box becomes checked; unchecking a
						// box does not touch it.
						if (isChecked) {
							if (checkedPosition != -1) {
								// A box's tag is the row it shows now, so only the box showing
								// the checked row is unchecked, not one recycled to another row.
								for (CheckBox checkBox : checkBoxs) {
									if (checkBox != buttonView && (Integer) checkBox.getTag() == checkedPosition) {
										checkBox.setChecked(false);
									}
								}
							}
							checkedPosition = (Integer) buttonView.getTag();
						}
					}
				});
				if (position == checkedPosition) {
					holder.checkedBtn.setChecked(true);
				} else {
					holder.checkedBtn.setChecked(false);
				}
			}
			
			//列表子项点击
			final ViewHolder holder1=holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The picked doctor goes into the "m_todoctor" preferences. Unchecking a row
					// clears them and the pick.
					SharedPreferences sp =context.getSharedPreferences("m_todoctor", Context.MODE_PRIVATE);
					
					
					// Toggling the box here also fires the check listener in SINGLE_CHOICE mode.
					// The stored name is the displayed text, including any "(name)" part, and the
					// id and icon come from list at this row's position. clear() removes every key
					// in the file, not only these three.
					if (holder1.checkedBtn != null ) {
							if (holder1.checkedBtn.isChecked()) {
								holder1.checkedBtn.setChecked(false);
								ChangeMemberPickerAdapter.this.setPicked(false);
								sp.edit().clear().commit();
							}else {
								holder1.checkedBtn.setChecked(true);
								ChangeMemberPickerAdapter.this.setPicked(true);
								SharedPreferences.Editor edit =sp.edit();
								edit.putString("todoctor_name",holder1.nameTextView.getText().toString());
								edit.putInt("todoctor_id",list.get(position).getUserId());
								edit.putString("todoctor_pic", list.get(position).getIcon());
								edit.commit();
							}
						}
					
					
					
						
				}
			});
			
			
		}
		

		return convertView;
	}

	public void setStringArr(String[] stringArr) {
		this.stringArr = stringArr;
	}
	/**
	 * checkedPosition is kept when the data changes. Neither setter calls notifyDataSetChanged, so
	 * the caller has to.
	 */
	public void setList(List<HomePatientInfo> list) {
		if (choiceMode == SINGLE_CHOICE) {
			checkBoxs.clear();
		}
		this.list = list;
	}

	public final class ViewHolder {
		public NetworkImageView portrait;
		public TextView nameTextView;
		public TextView firstCharHintTextView;
		public CheckBox checkedBtn;
	}

	public boolean isPicked() {
		return picked;
	}

	public void setPicked(boolean picked) {
		this.picked = picked;
	}
}
