package com.baidu.location;

/**
 * Stand-in for the location service client's listener type.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
