package com.evnovio.fdoctor.scrolldelete;

/**
 * Every callback except onBack receives the row position.
 */
public interface OnDeleteListioner {
	 // 返回是否能删除
	boolean isCandelete(int position);
    // 删除之后
	void onDelete(int position);
    //取消删除
	void onBack();
}
