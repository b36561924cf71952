/*
 * Shows a screen without a title bar and sets no content view, so it displays nothing.
 */
package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class MemberSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
