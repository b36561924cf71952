/*
 * Parses the server's JSON envelope with one shared Gson instance and turns its data array into
 * typed result objects. fromJson first reads the full envelope. If that throws, it retries without
 * the data field, so verification, total and error survive even when data has an unexpected shape.
 * getDataList maps each supported class to a list type, and getDataOne returns just the first
 * element.
 */
package com.evnovio.fdoctor.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Resp {
	public static final String TAG = "Resp";
	public static Gson gson = new Gson();
	public boolean verification;
	public int total;
	public JsonArray data;
	public String error;

	public static Resp fromJson(String json) {
		Resp resp = null;
		Log.d(TAG, "=====> json: " + json);
		try {
			resp = gson.fromJson(json, Resp.class);
		} catch (Exception e) {
			Log.e(TAG, "=====> parse json error", e);

			RespNoData respnd = null;
			try {
				respnd = gson.fromJson(json, RespNoData.class);
			} catch (Exception ex) {
				Log.e(TAG, "=====> try parse json without data error", ex);
			}
			if (respnd != null) {
				resp = new Resp();
				resp.verification = respnd.verification;
				resp.total = respnd.total;
				resp.error = respnd.error;
			}
		}
		// Returns null when both parses fail, and Gson itself yields null for null or empty input,
		// so callers receive null in those cases too.
		return resp;
	}

	public class RespNoData {
		public boolean verification;
		public int total;
		public String error;
	}

	/**
	 * Only the classes listed below are decoded; any other class, or a missing data array, gives
	 * null instead of an empty list.
	 */
	public <T> List<T> getDataList(Class<T> cls) {
		List<T> objList = null;

		if (data == null) {
			return null;
		}

		Type type = null;
		if (RespRet.class.equals(cls)) {
			type = new TypeToken<List<RespRet>>() {
			}.getType();
		} else if (LoginRet.class.equals(cls)) {
			type = new TypeToken<List<LoginRet>>() {
			}.getType();
		} else if (RegisterRet.class.equals(cls)) {
			type = new TypeToken<List<RegisterRet>>() {
			}.getType();
		} else if (QRSceneRet.class.equals(cls)) {
			type = new TypeToken<List<QRSceneRet>>() {
			}.getType();
		} else if (VersionRet.class.equals(cls)) {
			type = new TypeToken<List<VersionRet>>() {
			}.getType();
		} else if (InfoRet.class.equals(cls)) {
			type = new TypeToken<List<InfoRet>>() {
			}.getType();
		} else if (FastReply.class.equals(cls)) {
			type = new TypeToken<List<FastReply>>() {
			}.getType();
		} else if (RespAddDayArrayge.class.equals(cls)) {
			type = new TypeToken<List<RespAddDayArrayge>>() {
			}.getType();
		} else if (TwitterInfo.class.equals(cls)) {// 日志／说说
			type = new TypeToken<List<TwitterInfo>>() {
			}.getType();
		} else if (NewGroupVo.class.equals(cls)) {// 新分组
			type = new TypeToken<List<NewGroupVo>>() {
			}.getType();
		} else if (News.class.equals(cls)) {// 新闻
			type = new TypeToken<List<News>>() {
			}.getType();
		} else if (SendResult.class.equals(cls)) {
			type = new TypeToken<List<SendResult>>() {
			}.getType();
		}

		if (type != null) {
			objList = gson.fromJson(data, type);
		}
		return objList;
	}

	/**
	 * Yields null for an empty array as well as for an unsupported class, so a null result doesn't
	 * tell the two apart.
	 */
	public <T> T getDataOne(Class<T> cls) {
		T obj = null;
		List<T> list = getDataList(cls);
		if (list != null && list.size() > 0) {
			obj = list.get(0);
		}
		return obj;
	}

	@Override
	public String toString() {
		return "Resp: verification=" + verification + ", total=" + total
				+ ", error=" + error;
	}
}
