package com.evnovio.fdoctor.util.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the request URL for a server method and takes the JSON reply out of a response body.
 * The host is the system property fdoctor.server when it is set.
 */
public class HttpParamTools {
	public static final String HOST = System.getProperty("fdoctor.server", "203.0.113.15");
	public static final String BASE_URL = "http://" + HOST + ":8080/api";

	public static String getUrl(String method, String paramsJson) throws UnsupportedEncodingException {
		return BASE_URL + "?method=" + method + "&params=" + URLEncoder.encode(paramsJson, "UTF-8");
	}

	/**
	 * Returns the outermost JSON object of the response, or the response itself when it holds none.
	 */
	public static String getJson(String response) {
		if (response == null) {
			return null;
		}
		int start = response.indexOf('{');
		int end = response.lastIndexOf('}');
		return start >= 0 && end > start ? response.substring(start, end + 1) : response;
	}
}
