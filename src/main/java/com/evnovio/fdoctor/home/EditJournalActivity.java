/*
 * Edits the title and content of a journal entry received by intent and saves them with one POST
 * to the server. The ids go in the parameter map and the edited text goes in the form body. On
 * state 1 it finishes with RESULT_OK, which DetailJournalActivity passes up to its own opener.
 */
package com.evnovio.fdoctor.home;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class EditJournalActivity extends Activity implements View.OnClickListener {
	View header_left_icon, header_right;
	EditText journal_title, journal_content;
	/**
	 * Must be in the intent, since onCreate reads its title and content straight away.
	 */
	TwitterInfo twitterInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_journal);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);

		journal_title = (EditText) findViewById(R.id.journal_title);
		journal_content = (EditText) findViewById(R.id.journal_content);

		twitterInfo = (TwitterInfo) getIntent().getSerializableExtra(
				TwitterInfo.class.getSimpleName());
		journal_title.setText(twitterInfo.getTitle());
		journal_content.setText(twitterInfo.getContent());
		// Puts the cursor after the existing title text so that typing appends to it.
		journal_title.setSelection(journal_title.getText().length());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			updateJournal();
			break;
		}
	}

	private void updateJournal() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());
		
		HttpManager.getInstance(getApplicationContext()).post(
				"update.doctor.daylog",
				paramsMap,
				"title=" + Uri.encode(journal_title.getText().toString()) + "&content="
						+ Uri.encode(journal_content.getText().toString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						// A reply without a result, e.g. for an entry deleted meanwhile, keeps
						// the editor open.
						if (ret == null) {
							return;
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
						// Only state 1 closes the editor; any other state shows the server's
						// message and leaves the edits on screen.
						if (ret.getState() == 1) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

	}

}
