package com.baidu.location;

/**
 * Stand-in for the location service client's options. The stand-in client reads the platform's
 * last known location whatever they say, so the setters keep nothing.
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int span) {
	}

	public void setIsNeedAddress(boolean need) {
	}
}
