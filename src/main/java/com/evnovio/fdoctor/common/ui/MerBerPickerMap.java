/*
 * Wraps a map from Integer keys to HomePatientInfo in a Serializable object, keeping the map by
 * reference.
 */
package com.evnovio.fdoctor.common.ui;

import com.evnovio.fdoctor.model.vo.HomePatientInfo;

import java.io.Serializable;
import java.util.Map;

public class MerBerPickerMap implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<Integer, HomePatientInfo> map;

	public Map<Integer, HomePatientInfo> getMap() {
		return map;
	}

	public void setMap(Map<Integer, HomePatientInfo> map) {
		this.map = map;
	}
}
