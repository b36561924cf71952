/*
 * Shows one image full-screen: the URL comes from the launching Intent's "url" extra and is handed
 * to a NetworkImageView, which loads it through the shared HttpManager image loader.
 */
package com.evnovio.fdoctor.chat;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.util.net.http.HttpManager;

public class ViewImageActivity extends Activity{
	protected String m_Url = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		
		m_Url = getIntent().getStringExtra("url");

		NetworkImageView iv_Content = (NetworkImageView) this.findViewById(R.id.iv_Content);
		iv_Content.setImageUrl(m_Url, HttpManager.imageLoader);
	}
}
