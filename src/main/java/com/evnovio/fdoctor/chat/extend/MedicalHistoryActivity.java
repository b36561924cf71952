/*
 * Lists a member's medical history records. onCreate builds the views first, so the adapter is
 * already bound to an empty list, and then reads the member id from the Intent and requests
 * "get.member.history". On success the JSON data array is parsed into MedicalHistory objects and
 * copied into the same list object the adapter holds. The header's back icon closes the screen.
 */
package com.evnovio.fdoctor.chat.extend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.MedicalHistory;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicalHistoryActivity extends Activity implements View.OnClickListener{

	
	/**
	 * Member id from the "userId" extra; it is -1 when the extra is absent and is sent to the
	 * server as-is in that case.
	 */
	private int userId;
	
	private ListView listView;
	private  List<MedicalHistory> list;
	private MedicalHistoryAdapter mAdapter;
	
	View header_left_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_history);
		initView();
		initData();
	}
	
	private void initData() {
		userId = getIntent().getIntExtra("userId",-1);
		getData();
	}
	
	private void initView() {
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		list = new ArrayList<MedicalHistory>();
		mAdapter = new MedicalHistoryAdapter(this);
		listView.setAdapter(mAdapter);
		mAdapter.setList(list);
	}

	

	/**
	 * The reply arrives later on the listener, so the list stays empty until then; a failed
	 * request is ignored and leaves whatever rows are already shown.
	 */
	private void getData() {
		String method = "get.member.history";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("uid", userId);
		HttpManager.getInstance(getApplicationContext()).request(method, paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String json = HttpParamTools.getJson(response);
                Resp resp = Resp.fromJson(json);
                List<MedicalHistory> list_ret = Resp.gson.fromJson(resp.data, new TypeToken<List<MedicalHistory>>(){}.getType());
                // A null or empty result leaves the current rows untouched instead of clearing
                // them; calling setList again runs the adapter's notifyDataSetChanged so the new
                // rows are drawn.
                if(CollectionUtils.isNotEmpty(list_ret)){
                	list.clear();
                	list.addAll(list_ret);
                	mAdapter.setList(list);
                }
            }
            
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		}
	}
}
