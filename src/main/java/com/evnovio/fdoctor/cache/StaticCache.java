package com.evnovio.fdoctor.cache;

import com.evnovio.fdoctor.model.vo.SearchListItem;

import java.util.Vector;

/**
 * @类描述 一些静态变量
 */
public final class StaticCache {

	/**
	 * @描述：搜索医生列表
	 */
	public static Vector<SearchListItem> searchList = new Vector<SearchListItem>();
}
