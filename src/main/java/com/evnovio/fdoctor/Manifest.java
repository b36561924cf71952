package com.evnovio.fdoctor;

/**
 * Holds the app's custom JPush message permission name as a string constant.
 */
public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.evnovio.fdoctor.permission.JPUSH_MESSAGE";
	}
}
