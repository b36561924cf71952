/*
 * Binds a list of HomePatientInfo users to checkbox rows, one row per entry of stringArr, whose
 * first characters also drive the letter headers. A row's checked state is kept by user id in
 * isCheckMap, and positonId maps each row position to the user id recorded the first time that
 * position is bound. Row clicks toggle the box and update chooseId and choosePatients, which
 * callers read through the getters; in single choice a new click drops the earlier choice and
 * redraws the list. list is indexed by the same positions as stringArr, so it needs at least as
 * many entries whenever it is not empty.
 */
package com.evnovio.fdoctor.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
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
 * 成员选择器适配器
 */
@SuppressLint("UseSparseArrays")
public class MemberPickerAdapter extends BaseAdapter {
	/**
	 * 多选
	 */
	public static final int MULTIPLE_CHOICE = 0;
	/**
	 * 单选
	 */
	public static final int SINGLE_CHOICE = 1;
	/**
	 * Positions checked in single-choice mode, one list per type: post1 for type 1, post2 for type
	 * 2, post3 for any other type. Checks append to them; a choice made by a row click empties
	 * them first.
	 */
	ArrayList<Integer> post1 = new ArrayList<Integer>();
	ArrayList<Integer> post2 = new ArrayList<Integer>();
	ArrayList<Integer> post3 = new ArrayList<Integer>();
	private Context context;
	/**
	 * One entry per row: getCount, getItem and the header letters all read it by position.
	 */
	private String[] stringArr;
	private List<HomePatientInfo> list;
	/**
	 * Looked up by getItem with the row's string as key.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	String nameString = "";
	private int choiceMode;// 选择方式
	private int checkedPosition = -1;// 单选选中成员位置
	private int checkedPosition1 = -1;// 单选选中成员位置
	private int checkedPosition2 = -1;// 单选选中成员位置
	List<CheckBox> checkBoxs = new ArrayList<CheckBox>();
	// 保存选择的用户Id
	private Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
	// 记录一下适配器里listview条目位置所对应的成员id
	private Map<Integer, Integer> positonId = new HashMap<Integer, Integer>();
	/**
	 * Every entry is the same positonId map, added once for each newly recorded position. The
	 * click handler reads positonId itself, so it needs no entry per position here.
	 */
	ArrayList<Map<Integer, Integer>> AllId = new ArrayList<Map<Integer, Integer>>();
	CheckBox checkBox;
	/**
	 * chooseId and choosePatients are filled and emptied only by row clicks, keyed by user id, and
	 * read back through the getters below. In single choice they hold the last row checked.
	 */
	ArrayList<Integer> chooseId = new ArrayList<Integer>();// 存储所选同行者Id
	Map<Integer, HomePatientInfo> choosePatients = new HashMap<Integer, HomePatientInfo>();// 存储所选同行者信息
	/**
	 * Picks which post list a single-choice check goes to; getView reads it only when choiceMode
	 * is SINGLE_CHOICE.
	 */
	int type = MULTIPLE_CHOICE;

	/**
	 * The arguments are stored as given, so later changes to the caller's array, map or list show
	 * up here.
	 */
	public MemberPickerAdapter(Context context, String[] stringArr,
			Map<String, String> map, List<HomePatientInfo> list,
			int choiceMode, int type) {
		this.stringArr = stringArr;
		this.map = map;
		this.list = list;
		this.context = context;
		this.choiceMode = choiceMode;
		this.type = type;
	}

	public MemberPickerAdapter(Context context, String[] stringArr,
			Map<String, String> map, List<HomePatientInfo> list) {
		// Both choiceMode and type default to 0, that is MULTIPLE_CHOICE; type is read only in
		// single choice.
		this(context, stringArr, map, list, MULTIPLE_CHOICE, MULTIPLE_CHOICE);
	}

	@Override
	public int getCount() {
		return stringArr == null ? 0 : stringArr.length;
	}

	@Override
	public Object getItem(int position) {
		// With a null or empty map this returns the position boxed as an Integer; otherwise it
		// returns the map's value for stringArr[position], or null if that key is absent.
		return (map == null || map.isEmpty()) ? position : map
				.get(stringArr[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row brings its ViewHolder in its tag, so child views are looked up only when
		// a row is inflated.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_member_picker,
					null);
			holder = new ViewHolder();
			holder.firstCharHintTextView = (TextView) convertView
					.findViewById(R.id.text_first_char_hint);
			holder.portrait = (NetworkImageView) convertView
					.findViewById(R.id.portrait);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.checkedBtn = (CheckBox) convertView
					.findViewById(R.id.checkedBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HomePatientInfo user = null;
		// With a null or empty list user stays null and the row is returned without binding, so a
		// recycled row keeps what it last showed.
		if (CollectionUtils.isNotEmpty(list)) {
			user = list.get(position);
		}
		if (user != null) {
			// Only the first bind of a position records its user id, and a user not seen before
			// starts unchecked. Later binds, and a reloaded list, reuse the stored state.
			if (positonId.get(position) == null) {
				positonId.put(position, list.get(position).getUserId());
				AllId.add(positonId);
				if (isCheckMap.get(list.get(position).getUserId()) == null) {
					isCheckMap.put(list.get(position).getUserId(), false);
				}
			}
			// The stored value is unboxed here, which relies on the entry written above for every
			// user bound through this path.
			holder.checkedBtn.setChecked(isCheckMap.get(list.get(position)
					.getUserId()));

			String name;

			// With a note name "Dad" and a name "Li" the row shows "Dad(Li)".
			if (!TextUtils.isEmpty(user.getNotename())) {
				name = new StringBuilder(user.getNotename()).append("(")
						.append(user.getName()).append(")").toString();
			} else {
				name = user.getName();
			}

			nameString = name == null ? "" : name;

			// Gray runs from the first '(' to the end, so in "Dad(Li)" only "(Li)" is gray; a
			// plain name holding '(' is grayed from that point too.
			int index = nameString.indexOf('(');
			if (-1 != index) {
				SpannableString ss = new SpannableString(nameString);
				ss.setSpan(new ForegroundColorSpan(context.getResources()
						.getColor(R.color.gray)), index, nameString.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameTextView.setText(ss);
			} else {
				holder.nameTextView.setText(nameString);
			}
			holder.portrait.setDefaultImageResId(R.drawable.default_avatar_shadow);
			holder.portrait.setErrorImageResId(R.drawable.default_avatar_shadow);
			// When the icon is empty no URL is set on this bind.
			if (!TextUtils.isEmpty(user.getIcon())) {
				holder.portrait.setImageUrl(user.getIcon().trim(),
						HttpManager.imageLoader);
			}
			// The header compares this entry's first character with the previous one, and position
			// 0 uses ' ', which charInArr can never equal, so the first row always has a header;
			// an empty string in stringArr makes charAt(0) throw.
			char preCharinArr = position - 1 >= 0 ? stringArr[position - 1]
					.charAt(0) : ' ';
			char charInArr = stringArr[position].charAt(0);
			// Letters stay as they are and anything else becomes '#', so "1abc" after "#x" shows
			// no header; case is kept, so "apple" after "Apple" shows a second "A" header.
			preCharinArr = (preCharinArr == ' ' || (preCharinArr >= 'A' && preCharinArr <= 'Z')) ? preCharinArr
					: (preCharinArr >= 'a' && preCharinArr <= 'z') ? preCharinArr
							: '#';
			charInArr = (charInArr >= 'A' && charInArr <= 'Z') ? charInArr
					: (charInArr >= 'a' && charInArr <= 'z') ? charInArr : '#';

			if (charInArr != preCharinArr) {
				holder.firstCharHintTextView.setVisibility(View.VISIBLE);
				holder.firstCharHintTextView.setText(String.valueOf(charInArr)
						.toUpperCase(Locale.ENGLISH));
			} else {
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}

			// The position travels in the checkbox tag so the listener knows which row was
			// checked.
			if (choiceMode == SINGLE_CHOICE) {
				if (type == 1) {
					holder.checkedBtn.setTag(position);
					holder.checkedBtn
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton v,
										boolean isChecked) {
									if (isChecked) {
										checkedPosition = (Integer) v.getTag();
										post1.add(checkedPosition);
									}
								}

							});
					// Each pass overwrites the state, so only the last entry decides: with post1 =
					// [3, 5], row 3 ends unchecked and row 5 checked; an empty post1 leaves the
					// isCheckMap state.
					for (int i = 0; i < post1.size(); i++) {
						if (position == post1.get(i)) {
							holder.checkedBtn.setChecked(true);
						} else {
							holder.checkedBtn.setChecked(false);
						}
					}
				} else {
					if (type == 2) {
						holder.checkedBtn.setTag(position);
						holder.checkedBtn
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton v, boolean isChecked) {
										if (isChecked) {
											checkedPosition1 = (Integer) v
													.getTag();
											post2.add(checkedPosition1);
										}
									}

								});
						// Same last-entry rule as for post1, applied to post2.
						for (int i = 0; i < post2.size(); i++) {
							if (position == post2.get(i)) {
								holder.checkedBtn.setChecked(true);
							} else {
								holder.checkedBtn.setChecked(false);
							}
						}

					} else {
						holder.checkedBtn.setTag(position);
						holder.checkedBtn
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton v, boolean isChecked) {
										if (isChecked) {
											checkedPosition2 = (Integer) v
													.getTag();
											post3.add(checkedPosition2);
										}
									}

								});
						// Same last-entry rule, applied to post3.
						for (int i = 0; i < post3.size(); i++) {
							if (position == post3.get(i)) {
								holder.checkedBtn.setChecked(true);
							} else {
								holder.checkedBtn.setChecked(false);
							}
						}

					}

				}

			}
			// Final copies let the click listener use this bind's holder and user.
			final ViewHolder holder1 = holder;
			final HomePatientInfo patient = user;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder1.checkedBtn != null) {
						if (holder1.checkedBtn.isChecked()) {
							holder1.checkedBtn.setChecked(false);
							// The handler looks the id up through positonId when clicked, so a
							// position re-recorded after setList gives the new user.
							isCheckMap.put(positonId.get(position), false);
							// positonId.get returns an Integer, so this calls remove(Object) and
							// drops the id value, not the element at that index.
							chooseId.remove(positonId.get(position));
							choosePatients.remove(positonId.get(position));
						} else {
							if (choiceMode == SINGLE_CHOICE) {
								// A single choice replaces the earlier one.
								for (Integer id : chooseId) {
									// Every earlier pick is marked unchecked before the new id is
									// stored, so isCheckMap keeps at most the new one set to true
									// by this path.
									isCheckMap.put(id, false);
								}
								chooseId.clear();
								choosePatients.clear();
								post1.clear();
								post2.clear();
								post3.clear();
							}
							holder1.checkedBtn.setChecked(true);
							isCheckMap.put(positonId.get(position), true);
							chooseId.add(positonId.get(position));
							choosePatients.put(positonId.get(position),
									patient);
							if (choiceMode == SINGLE_CHOICE) {
								// Redraws the rows so the earlier choice shows unchecked.
								notifyDataSetChanged();
							}
						}

					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row, kept in the row's tag.
	 */
	public final class ViewHolder {
		public NetworkImageView portrait;
		public TextView firstCharHintTextView;
		public TextView nameTextView;
		public CheckBox checkedBtn;

	}

	public void setStringArr(String[] stringArr) {
		this.stringArr = stringArr;
	}

	public void setList(List<HomePatientInfo> list) {
		// Positions are re-read on the next bind, while isCheckMap stays keyed by user id, so a
		// user checked before the reload shows checked again.
		this.positonId.clear();
		this.list = list;
	}

	public ArrayList<Integer> getChooseId() {
		// Returns the live list, so later clicks change what the caller holds.
		return chooseId;
	}

	public Map<Integer, HomePatientInfo> getChoosePatients() {
		// Returns the live map, not a copy.
		return choosePatients;
	}

	public void setType(int type) {
		this.type = type;
	}
}
