package com.evnovio.fdoctor.chat;

import android.content.Context;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.evnovio.fdoctor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat expressions (emoji). Each has a Chinese name, written as "[name]" in message text, and
 * a drawable. getExpressionInput builds the input pages, getId finds the drawable for a name
 * found in a message.
 */
public final class Expression {

	/** Expressions per input page; 60 expressions give the 3 pages the chat pagers show. */
	private static final int PAGE_SIZE = 20;
	private static final int COLUMNS = 7;

	/** Names in input order. They are CJK ideographs only, as the message regex expects. */
	private static final String[] NAMES = {
			"微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
			"尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐",
			"偷笑", "可爱", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "大兵",
			"奋斗", "咒骂", "疑问", "嘘", "晕", "折磨", "衰", "骷髅", "敲打", "再见",
			"擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼", "哈欠", "鄙视", "委屈",
			"快哭了", "阴险", "亲亲", "吓", "可怜", "菜刀", "西瓜", "啤酒", "篮球", "乒乓" };

	/** Drawables in the same order as NAMES (each drawable is named by the pinyin). */
	private static final int[] DRAWABLES = {
			R.drawable.weixiao, R.drawable.piezui, R.drawable.se, R.drawable.fadai,
			R.drawable.deyi, R.drawable.liulei, R.drawable.haixiu, R.drawable.bizui,
			R.drawable.shui, R.drawable.daku, R.drawable.ganga, R.drawable.fanu,
			R.drawable.tiaopi, R.drawable.ciya, R.drawable.jingya, R.drawable.nanguo,
			R.drawable.ku, R.drawable.lenghan, R.drawable.zhuakuang, R.drawable.tu,
			R.drawable.touxiao, R.drawable.keai, R.drawable.baiyan, R.drawable.aoman,
			R.drawable.jie, R.drawable.kun, R.drawable.jingkong, R.drawable.liuhan,
			R.drawable.hanxiao, R.drawable.dabing, R.drawable.fendou, R.drawable.zhouma,
			R.drawable.yiwen, R.drawable.xu, R.drawable.yun, R.drawable.zhemo,
			R.drawable.shuai, R.drawable.kulou, R.drawable.qiaoda, R.drawable.zaijian,
			R.drawable.cahan, R.drawable.koubi, R.drawable.guzhang, R.drawable.qiudale,
			R.drawable.huaixiao, R.drawable.zuohengheng, R.drawable.youhengheng, R.drawable.haqian,
			R.drawable.bishi, R.drawable.weiqu, R.drawable.kuaikule, R.drawable.yinxian,
			R.drawable.qinqin, R.drawable.xia, R.drawable.kelian, R.drawable.caidao,
			R.drawable.xigua, R.drawable.pijiu, R.drawable.lanqiu, R.drawable.pingpang };

	private static final Map<String, Integer> ID_BY_NAME = new HashMap<String, Integer>();

	static {
		for (int i = 0; i < NAMES.length; i++) {
			ID_BY_NAME.put(NAMES[i], DRAWABLES[i]);
		}
	}

	private Expression() {
	}

	/**
	 * Drawable of the expression called name (without brackets), or 0 when there is none.
	 */
	public static int getId(String name) {
		if (name == null) {
			return 0;
		}
		Integer id = ID_BY_NAME.get(name);
		return id == null ? 0 : id;
	}

	/**
	 * New input pages, one GridLayout per PAGE_SIZE expressions. Every child is an ImageView
	 * tagged with its expression name, for the caller's click listener to insert "[name]".
	 * Each call builds new views, since a view can only be added to one pager.
	 */
	public static GridLayout[] getExpressionInput(Context context) {
		int pageCount = (NAMES.length + PAGE_SIZE - 1) / PAGE_SIZE;
		GridLayout[] pages = new GridLayout[pageCount];
		int cellSize = context.getResources().getDisplayMetrics().widthPixels / COLUMNS;
		int padding = cellSize / 6;
		for (int page = 0; page < pageCount; page++) {
			GridLayout grid = new GridLayout(context);
			grid.setColumnCount(COLUMNS);
			int start = page * PAGE_SIZE;
			int end = Math.min(start + PAGE_SIZE, NAMES.length);
			for (int i = start; i < end; i++) {
				ImageView cell = new ImageView(context);
				cell.setImageResource(DRAWABLES[i]);
				cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				cell.setPadding(padding, padding, padding, padding);
				cell.setTag(NAMES[i]);
				cell.setContentDescription(NAMES[i]);
				cell.setClickable(true);
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = cellSize;
				params.height = cellSize;
				grid.addView(cell, params);
			}
			pages[page] = grid;
		}
		return pages;
	}
}
