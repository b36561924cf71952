package com.evnovio.fdoctor.scrolldelete;

/**
 * Every callback except onBack receives the row position as paramInt.
 */
public interface OnDeleteListioner {
	 // 返回是否能删除
	boolean isCandelete(int paramInt);
    // 删除之后
	void onDelete(int paramInt);
    //取消删除
	void onBack();
}
