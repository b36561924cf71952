package com.evnovio.fdoctor.friendgroup;

import android.content.Context;

import java.util.List;

/**
 * Friend groups by title, as in the group drop-down and the edit screen: the rows of
 * ChooseGroupAdapter under the name those screens use.
 */
public class FriendGroupAdapter extends ChooseGroupAdapter {

	public FriendGroupAdapter(Context context, List<PopBean> groupList) {
		super(context, groupList);
	}
}
