/*
 * Shared keys and small integer codes for passing style-view state between components, such as
 * positions, tab and page indexes, flags and search filters.
 */
package com.lorvotor.trial.style;

public class StyleConstants {
	/**Key，值改变时*/
	public static final String DATA_CHANGE_KEY 		= "data_chang";
	/**Key，值缓存时*/
	public static final String DATA_CACHE_KEY 		= "data_cache";
	/**Key，子类序号*/
	public static final String ITEM_POSITION_KEY 	= "item_position";
	/**Key，子类的子类序号*/
	public static final String ITEM_SUB_POSITION_KEY = "item_sub_position";
	/**Key，tab序号*/
	public static final String ITEM_TAB_INDEX_KEY 	= "item_tabindex";
	/**Key，是否Frist数据*/
	public static final String IS_STYLE_VIEW_FIRST_KEY = "is_styleview_frist";
	/**Key，子tab序号*/
	public static final String ITEM_SUB_TAB_INDEX_KEY 	= "item_sub_tab_index";
	/**Key，list序号*/
	public static final String ITEM_LIST_INDEX_KEY 	= "item_list_index";
	/**Key，view是否初始化*/
	public static final String IS_VIEW_INIT_KEY 	= "is_view_init";
	/**Key，分页序号*/
	public static final String ITEM_PAGE_KEY		= "item_page";
	/**Key，viewPager是否支持阻尼*/
	public static final String VIEW_PAGE_DAMPING_KEY	= "view_page_support_damping";
	/**Key，搜索条件*/
	public static final String SEARCH_FILTER_KEY	= "search_filter";
	
	/*
	 * 模式类型常量
	 */
	public static final int MODE_NONE = 0;
	/**
	 * Shares the value 0 with MODE_NONE, so a mode of 0 cannot tell "none" from "default".
	 */
	public static final int MODE_DEFAULT = 0;
	/** 模式1 */
	public static final int MODE_ONE = 1;
	/** 模式2 */
	public static final int MODE_TWO = 2;
	/** 模式3 */
	public static final int MODE_THREE = 3;
	/** 模式4 */
	public static final int MODE_FOUR = 4;
	
	/**是否自己信息*/
	public static final String IS_ONESELF_KEY 			= "data_is_oneself";
	
	/**
	 * TYPE_FIRST and TYPE_SECOND reuse the numbers 1 and 2, so a stored int does not show whether
	 * it is a type code or a mode code.
	 */
	public static final int TYPE_FIRST = 1;
	public static final int TYPE_SECOND = 2;
}
