/*
 * Lets the signed-in doctor write a journal entry with a title and body and send it to the server.
 * onCreate binds the header buttons and text fields and loads the login record. The right header
 * button triggers sendJournal, which posts the entry and waits for the reply. A reply whose result
 * state is 1 closes the screen with RESULT_OK; any other reply leaves it open, showing the
 * server's message if one came back.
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
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class NewJournalActivity extends Activity implements View.OnClickListener{
	View header_left_icon;
	View header_right;
	EditText journalTitle;
	EditText journalContent;
	private LoginRet loginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_journal);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);
		journalTitle = (EditText) findViewById(R.id.journal_title);
		journalContent = (EditText) findViewById(R.id.journal_content);
		// The application's record is used when present, but loadPreference then overwrites its
		// fields from the stored "login" preferences, so userId is the last saved value, or -1 if
		// none was saved.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
		}
		loginInfo.loadPreference(getApplicationContext());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			sendJournal();
			break;
		default:
			break;
		}
	}
	private void sendJournal(){
		// Empty fields are not checked here and are sent as empty values.
		String title = journalTitle.getText().toString();
		// Uri.encode turns text such as "a b&c" into "a%20b%26c", so an ampersand typed by the
		// user cannot split the body into extra fields.
		String content = journalContent.getText().toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", loginInfo.userId);
		// The doctor id goes in params, while title and content are joined into the body string,
		// URL-encoded.
		HttpManager.getInstance(this).post("set.doctor.daylog", params, "title="+Uri.encode(title)+"&content="+Uri.encode(content), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The raw response is unwrapped to JSON and parsed, and only the first RespRet in
				// its data array is read.
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				RespRet ret = resp.getDataOne(RespRet.class);
				if (ret != null) {
					Toast.makeText(NewJournalActivity.this.getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
				}
				if(ret!=null && ret.getState()==1){
					// 回复状态码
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
