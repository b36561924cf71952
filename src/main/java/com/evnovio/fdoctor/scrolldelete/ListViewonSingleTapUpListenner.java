/*
 * Declares one no-argument callback, onSingleTapUp, for receiving tap events.
 */
package com.evnovio.fdoctor.scrolldelete;

/**
 * 滚动删除listview回调
 */
public interface ListViewonSingleTapUpListenner {

	public void onSingleTapUp(); // 按下事件

}
