/*
 * Shows a searchable list of chat contacts taken from StaticCache.searchList, filters it as the
 * user types, and opens a chat with the tapped entry. onCreate reads the doctor id and icon from
 * the launching Intent and copies the cached items into the list field before it builds the views,
 * because the adapter and the item-click handler both read that one list. The text watcher
 * rebuilds that list in place from the cache on each non-blank input and notifies the adapter. The
 * three top buttons only swap their own backgrounds and text colours. The cancel button hides the
 * keyboard and finishes the activity.
 */
package com.evnovio.fdoctor.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.cache.StaticCache;
import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.model.vo.SearchListItem;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.ArrayList;
import java.util.List;

public class SearchExcuteActivity extends Activity {

	private final static String TAG = "SearchExcuteActivity";

	private EditText searchInputField;
	private View cancelSearch;
	private View contactLabel;

	private ListView listView;
	private SearchExcuteListAdapter adapter;

	/**
	 * Three segmented tab buttons: the click listener below makes the tapped one white on a
	 * selected background and the other two green on unselected backgrounds.
	 */
	Button choose_left;
	Button choose_center;
	Button choose_right;

	// 公共信息 都从这里取
	private List<SearchListItem> list;
	/**
	 * Read from the launching Intent ("doctorid", or -1 when absent) and passed on to ChatActivity
	 * together with doctorIcon.
	 */
	private int doctorId;
	private String doctorIcon;

	/**
	 * Only changes how the tabs look; picking a tab does not change the list content or the
	 * filter.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choose_left:
				choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
				choose_left.setTextColor(getResources().getColor(
						android.R.color.white));
				choose_center
						.setBackgroundResource(R.drawable.no_choose_center_bg);
				choose_center.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
				choose_right
						.setBackgroundResource(R.drawable.no_choose_right_bg);
				choose_right.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));

				break;
			case R.id.choose_center:

				choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
				choose_left.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
				choose_center
						.setBackgroundResource(R.drawable.choose_center_bg);
				choose_center.setTextColor(getResources().getColor(
						android.R.color.white));
				choose_right
						.setBackgroundResource(R.drawable.no_choose_right_bg);
				choose_right.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));

				break;
			case R.id.choose_right:
				choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
				choose_left.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
				choose_center
						.setBackgroundResource(R.drawable.no_choose_center_bg);
				choose_center.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
				choose_right
						.setBackgroundResource(R.drawable.top_choose_right_b);
				choose_right.setTextColor(getResources().getColor(
						android.R.color.white));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_search_excute);

		Intent intent = getIntent();
		if (intent != null) {
			// -1 marks a missing doctorid extra, and doctorIcon stays null when its extra is
			// absent.
			doctorId = intent.getIntExtra("doctorid", -1);
			doctorIcon = intent.getStringExtra("doctorIcon");
		}

		// This is a separate ArrayList, not the cache itself, so the filter below can clear and
		// refill it without emptying StaticCache.searchList.
		list = new ArrayList<SearchListItem>();
		list.addAll(StaticCache.searchList);
		adapter = new SearchExcuteListAdapter();

		// Runs after the adapter is created, since initViews attaches that adapter to the
		// ListView.
		initViews();

	}

	private void initViews() {
		choose_left = (Button) this.findViewById(R.id.choose_left);
		choose_center = (Button) this.findViewById(R.id.choose_center);
		choose_right = (Button) this.findViewById(R.id.choose_right);
		choose_left.setOnClickListener(clickListener);
		choose_center.setOnClickListener(clickListener);
		choose_right.setOnClickListener(clickListener);

		listView = (ListView) this.findViewById(R.id.listInfo_excute);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the filtered list, which is the list the adapter shows, so
				// it matches the row that was tapped.
				SearchListItem item = list.get(position);
				int userId = item.getUserId();

				Intent intent = new Intent(SearchExcuteActivity.this,
						ChatActivity.class);
				intent.putExtra("doctorid", doctorId);
				intent.putExtra("doctorIcon", doctorIcon);
				// usertype is forwarded from this activity's own Intent and defaults to 0.
				intent.putExtra("usertype", getIntent().getIntExtra("usertype", 0));
				intent.putExtra("friendIcon", item.getIcon());
				// The search item is copied into a HomePatientInfo so ChatActivity gets the friend
				// as one extra, alongside the separate id and icon extras.
				HomePatientInfo friend = new HomePatientInfo();
				friend.setUserId(userId);
				friend.setName(item.getName());
				friend.setNotename(item.getNotename());
				friend.setIcon(item.getIcon());
				intent.putExtra("friend", friend);

				intent.putExtra("userid", userId);
				// A missing last message id is sent as the string "0".
				if (item.getLastmsgid() != null) {
					intent.putExtra("lastmsgid", item.getLastmsgid());
				} else {
					intent.putExtra("lastmsgid", "0");
				}
				// times carries the moment of the tap, in milliseconds.
				intent.putExtra("times", System.currentTimeMillis());

				// The chat title prefers a non-empty note name; a null or "" note name falls back
				// to getName().
				if(item.getNotename() != null && item.getNotename().length() > 0){
					intent.putExtra("name", item.getNotename());
				}else{
					intent.putExtra("name", item.getName());
				}
				
				
				startActivity(intent);
				
				// 搜索结果列表项被点击了
			}
		});
		cancelSearch = findViewById(R.id.cancel_search);
		cancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden through the focused view's window token, so this only
				// happens when some view has focus.
				if (getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				finish();
			}
		});

		contactLabel = findViewById(R.id.contacts_label);

		searchInputField = (EditText) findViewById(R.id.search_input_field);
		searchInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing is filtered while the cache is empty. Blank or whitespace-only input
				// leaves the current list and the view visibility as they are.
				if (StaticCache.searchList.size() > 0) {
					if (s != null && s.toString().trim().length() > 0) {

						list.clear();

						// Matching is a case-sensitive substring test on the name: typing "ab"
						// keeps "abc" and "cab" but not "AB".
						for (SearchListItem sli : StaticCache.searchList) {
							if (sli.getName().contains(s)) {
								list.add(sli);
								
							}
						}
						// With matches, the adapter is refreshed and both views are shown; with
						// none, both views are hidden instead of showing an empty list.
						if (list.size() > 0) {
							adapter.notifyDataSetChanged();
							listView.setVisibility(View.VISIBLE);
							contactLabel.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.GONE);
							contactLabel.setVisibility(View.GONE);
						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Reads the activity's list field directly, so each change to that list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private class SearchExcuteListAdapter extends BaseAdapter {

		public SearchExcuteListAdapter() {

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
			// Row ids are only positions, so the id of an item changes whenever filtering changes
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.i(TAG, "getView position = " + position);

			ViewHolder holder;
			SearchListItem item = list.get(position);
			// A new row inflates search_list_item and stores its views in a ViewHolder tag; a
			// recycled row reuses that holder.
			if (convertView == null) {

				convertView = LayoutInflater.from(SearchExcuteActivity.this)
						.inflate(R.layout.search_list_item, null);
				holder = new ViewHolder();

				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.portrait);

				convertView.setTag(holder);

			} else {
				// 复用已有的 ViewHolder
				holder = (ViewHolder) convertView.getTag();
			}

			// When the name is non-empty, this plain text is replaced by the block below.
			holder.nameTextView.setText(item.getName());

			String nameString = item.getName();
			
			if(nameString != null && nameString.length() > 0){
				// Everything from the first '(' to the end is greyed: for "Abc (x)" the index is 4
				// and the span covers characters 4 to 7.
				int index = nameString.indexOf('(');

				if (-1 != index) {

					SpannableString spannable = new SpannableString(nameString);

					ForegroundColorSpan span = new ForegroundColorSpan(
							getResources().getColor(R.color.gray));
					spannable.setSpan(span, index, nameString.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.nameTextView.setText(spannable);

				} else { // 名字中没有括号
					holder.nameTextView.setText(nameString);

				}
				
			}

			// Default and error images are set before the URL, so a blank or failed icon shows the
			// shadow avatar.
			holder.icon.setDefaultImageResId(R.drawable.default_avatar_shadow);
			holder.icon.setErrorImageResId(R.drawable.default_avatar_shadow);

			if (item != null && item.getIcon()!= null && item.getIcon().trim().length() > 0) {
				holder.icon.setImageUrl(item.getIcon().trim(), HttpManager.imageLoader);
			} else {
				// An empty URL is still passed to setImageUrl, so a recycled row drops the
				// previous row's image and shows the default.
				holder.icon.setImageUrl("", HttpManager.imageLoader);
			}

			return convertView;

		}

		/**
		 * Holds the name and avatar views, which are looked up once when the row is inflated.
		 */
		public final class ViewHolder {

			public TextView nameTextView;
			public NetworkImageView icon;

		}

	}
}
