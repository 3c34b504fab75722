/*
 * Merges the Rows of one StyleForm into another when a page of data arrives. It can append at
 * either end, replace all rows along with the source's paging fields, or slide a window by
 * dropping as many rows from the front as it adds at the end. A shared instance is created lazily
 * on first use. Each method changes dest in place and does nothing when dest is null.
 */
package com.lorvotor.trial.style;

import com.lorvotor.trial.style.form.StyleForm;

import java.util.ArrayList;

public class StyleDataHelper {
	
	private static StyleDataHelper instance;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static StyleDataHelper getInstance(){
		if(instance == null){
			instance = new StyleDataHelper();
		}
		return instance;
	}
	
	public enum DataOpt{
		NONE,
		APPEND,
		SET,
		SHOVE,
		REMOVE
	}
	
	public enum AppendTo{
		END,
		FRIST
	}
	
	/**
	 * NextHref and MoreHref are copied from src even when src has no rows, so the paging links
	 * still move forward. FRIST inserts the whole src list at index 0, keeping its order.
	 */
	public void appendRows(StyleForm dest,StyleForm src, AppendTo appendTo){//合并Style的Rows
		if(dest != null && src != null){
			dest.NextHref = src.NextHref;
			dest.MoreHref = src.MoreHref;
			if(dest.Rows == null){
				dest.Rows = new ArrayList<>();
			}
			if(src.Rows != null && !src.Rows.isEmpty()){
				if(appendTo == AppendTo.FRIST){
					dest.Rows.addAll(0, src.Rows);
				}else{
					dest.Rows.addAll(src.Rows);
				}
			}
		}
	}
	
	/**
	 * When src is null, only dest's rows are cleared, and RowCol, RecordCount and the hrefs keep
	 * their old values.
	 */
	public void replaceRows(StyleForm dest,StyleForm src){//替换Style的Rows
		if(dest != null && src != null){
			if(dest.Rows == null){
				dest.Rows = new ArrayList<>();
			}else{
				dest.Rows.clear();
			}
			if(src.Rows != null && !src.Rows.isEmpty()){
				dest.Rows.addAll(src.Rows);
			}
			dest.RowCol = src.RowCol;
			dest.RecordCount = src.RecordCount;
			dest.NextHref = src.NextHref;
			dest.MoreHref = src.MoreHref;
		}else if(dest != null && src == null){
			if(dest.Rows != null){
				dest.Rows.clear();
			}
		}
	}
	
	/**
	 * Example: dest has 5 rows and src has 2, so the first 2 are removed and 2 are appended,
	 * leaving 5. An empty src leaves dest unchanged, while a null src clears dest.
	 */
	public void shoveRows(StyleForm dest,StyleForm src){//从前面移除与src同样多的Rows，再追加src的Rows
		if(dest != null && src != null){
			if(src.Rows != null && !src.Rows.isEmpty()){
				if(dest.Rows == null){
					dest.Rows = new ArrayList<>();
				}else{
					int size = src.Rows.size();
					for(int i = 0;i < size;i++){
						if(dest.Rows.isEmpty()){
							break;
						}
						dest.Rows.remove(0);
					}
				}
				dest.Rows.addAll(src.Rows);
			}
		}else if(dest != null && src == null){
			if(dest.Rows != null){
				dest.Rows.clear();
			}
		}
	}
	
	/**
	 * If num is larger than the row count, removal stops once the list is empty. A null Rows list
	 * is replaced by an empty one, and nothing is removed from it.
	 */
	public void removeFirstRows(StyleForm style,int num){//从前面移除num个Style的Rows
		if(style != null && num > 0){
			if(style.Rows == null){
				style.Rows = new ArrayList<>();
			}else{
				for(int i = 0;i < num;i++){
					if(style.Rows.isEmpty()){
						break;
					}
					style.Rows.remove(0);
				}
			}
		}
	}
	
}
