/*
 * Paging state for one tab of a StyleGroup, tied to its StyleForm so the tag sent for the next
 * page can come from the form's rows.
 */
package com.lorvotor.trial.style;

import android.text.TextUtils;

import com.lorvotor.trial.netprotocol.BaseNdData;
import com.lorvotor.trial.style.form.StyleForm;

//样式分页
public class StylePagination extends BaseNdData.Pagination {
	
	public StyleForm styleForm; 		//所属StyleForm
	
	public int tabIndex;				//Tab序号
	public boolean isSpecify = false;
	
	public String nextHref;				//下一页Href
	public String tag = "";				//Tag,Rows为空时有用
	
	@Override
	public String toString() {
		return "ExtendPagination [tabIndex=" + tabIndex + ", isSpecify="
				+ isSpecify + ", nextHref=" + nextHref + ", tag=" + tag
				+ ", recordNum=" + recordNum + ", pageSize=" + pageSize
				+ ", pageIndex=" + pageIndex + ", pageNum=" + pageNum + "]";
	}

	/**
	 * True only when a next-page href is non-empty.
	 */
	public boolean hasNext(){
		return !TextUtils.isEmpty(nextHref);
	}

	/**
	 * The last row's Tag is used whenever the form has rows, so the tag field is used only for a
	 * form with no rows.
	 */
	public String getTag() {
		if(styleForm != null && styleForm.Rows != null && !styleForm.Rows.isEmpty()){
			return styleForm.Rows.get(styleForm.Rows.size() - 1).Tag;
		}
		
		return tag;
	}
}
