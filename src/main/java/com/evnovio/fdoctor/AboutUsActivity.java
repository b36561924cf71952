/*
 * Shows an "about us" screen: the header gets a back icon and title, and the body shows HTML text
 * that the server returns for "get.about.info". The request starts before the views are bound. Its
 * listener runs later and writes the first returned entry's info into the content view.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutUsActivity  extends Activity  implements View.OnClickListener{

	private static final String TAG = "AboutUsActivity";
	private ImageView mHeaderLeft;
	private TextView mHeaderRight,mHeaderTitle,mAboutTitle,mAboutContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_aboutus);

		final Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Volley delivers the response on the main thread after onCreate returns, so mAboutContent
		// is already bound by initView when the listener runs. The empty parameter map sends no
		// arguments.
		HttpManager.getInstance(this).request("get.about.info", paramsMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// 解析返回的json数据
				String json = HttpParamTools.getJson(response);
				
				Resp resp = Resp.fromJson(json);

				List<AboutUs> list = Resp.gson.fromJson(resp.data,new TypeToken<List<AboutUs>>() {}.getType());
				// An empty or null list leaves the content view showing whatever the layout
				// defines. Only the first entry is used.
				if(list != null && list.size() > 0) {
					AboutUs aboutUs = list.get(0);
					mAboutContent.setText(Html.fromHtml(aboutUs.getInfo()));
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				String msg = error.getMessage();
			}
		});
		initView();
	}
	
	private void initView(){
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(getResources().getString(R.string.about_us));
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		mAboutContent = (TextView) findViewById(R.id.about_content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns false instead of passing the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			finish();
		}
		
	}
	
	/**
	 * Gson fills this class by reflection from the response data. Only info is read here.
	 */
	class AboutUs{


		private int state;
		private String info;
		public int getState() {
			return state;
		}
		public void setState(int state) {
			this.state = state;
		}
		public String getInfo() {
			return info;
		}
		public void setInfo(String info) {
			this.info = info;
		}
	}
}
