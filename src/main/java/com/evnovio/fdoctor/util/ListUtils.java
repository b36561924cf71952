package com.evnovio.fdoctor.util;

import java.util.List;

public class ListUtils {

	/**
	 * Joins the items with commas, e.g. [a, b] gives "a,b"; a null list gives "".
	 */
	public static String listToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}
}
