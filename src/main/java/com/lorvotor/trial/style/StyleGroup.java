/*
 * Holds one run of forms that share a GroupIndex, kept as parallel lists. addForm appends a
 * TabItem, the form itself and a StylePagination, so one index picks a form's tab, data and paging
 * state. A selected index set from outside decides which entry getSelectedForm,
 * getSelectedPagination and getSelectedRowCount report. Those getters return null or 0 when the
 * index is out of range, and the setter accepts any value.
 */
package com.lorvotor.trial.style;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm1;
import com.lorvotor.trial.style.form.StyleForm11;
import com.lorvotor.trial.style.form.StyleForm12;
import com.lorvotor.trial.style.form.StyleForm13;
import com.lorvotor.trial.style.form.StyleForm16;
import com.lorvotor.trial.style.form.StyleForm18;
import com.lorvotor.trial.style.form.StyleForm19;
import com.lorvotor.trial.style.form.StyleForm2;
import com.lorvotor.trial.style.form.StyleForm20;
import com.lorvotor.trial.style.form.StyleForm4;
import com.lorvotor.trial.style.form.StyleForm7;
import com.lorvotor.trial.style.form.StyleForm8;

import java.util.ArrayList;

//样式组，用于装载GroupIndex相同的表单
public class StyleGroup {
	public String groupIndex;
	
	/**
	 * items, forms and paginations stay index-aligned only while every addition goes through
	 * addForm.
	 */
	public ArrayList<TabItem> items = new ArrayList<TabItem>();  //Tab数据
	public ArrayList<StyleForm> forms = new ArrayList<StyleForm>();  //StyleForm数据
	public ArrayList<StylePagination> paginations = new ArrayList<StylePagination>(); //Pagination数据
	
	public static class TabItem{
		public String id;
		public String name;
		public TabItem(String id,String name){
			super();
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Defaults to 0, so a new group reports its first form until another index is set.
	 */
	private int selectedIndex;//选择的Tab

	public void addForm(StyleForm form){
		if(items != null && forms != null && form != null){
			//Tab装备
			items.add(new TabItem(form.ID, form.Name));
			//StyleForm装备
			forms.add(form);
			//分页装备
			addPagination(form);
		}
	}
	
	/**
	 * tabIndex is the form's position in the group, and both pageSize and recordNum start at the
	 * form's item count, with pageIndex set to 1.
	 */
	private void addPagination(StyleForm form){
		if(form != null && paginations != null){
			int recordCount = form.getStyleFormCount();
			StylePagination pagination = new StylePagination();
			
			pagination.tabIndex = paginations.size();
			pagination.pageSize = recordCount;
			pagination.pageIndex = 1;
			pagination.recordNum = pagination.pageSize;
			pagination.nextHref = form.NextHref;
			pagination.styleForm = form;
			paginations.add(pagination);
		}
	}
	
	public StyleForm getSelectedForm(){
		if(items != null && !items.isEmpty() && forms != null && !forms.isEmpty() 
				&& selectedIndex >= 0 && selectedIndex < forms.size()){
			return forms.get(selectedIndex);
		}
		return null;
	}
	
	/**
	 * Most single-block styles, such as banners and bars, count as one row whatever their item
	 * count. GOOD_COUPONS_EX shows two items per row, rounded up: 5 items give 2 + 1 = 3 rows. Any
	 * other style uses the raw item count.
	 */
	public int getSelectedRowCount(){
		int recordCount = 0;
		
		if(items != null && !items.isEmpty() && forms != null && !forms.isEmpty() 
				&& selectedIndex >= 0 && selectedIndex < forms.size()){
			StyleForm form = forms.get(selectedIndex);
			if(form != null){
				recordCount = form.getStyleFormCount();
				
				// Each style is matched only together with its expected form class, so a form
				// whose style and class disagree falls back to the raw count.
				if((form.getFormStyle() == FormStyle.HOT_BUTTON && form instanceof StyleForm1) 
						|| (form.getFormStyle() == FormStyle.RECOMMEND_VIEWPAGE && form instanceof StyleForm2) 
						|| (form.getFormStyle() == FormStyle.BANNER && form instanceof StyleForm4) 
						|| (form.getFormStyle() == FormStyle.ORDER_BAR && form instanceof StyleForm7)
						|| (form.getFormStyle() == FormStyle.PROCESS_RESULT && form instanceof StyleForm8)
						|| (form.getFormStyle() == FormStyle.NOTICE && form instanceof StyleForm11)
						|| (form.getFormStyle() == FormStyle.NEW_PEOPLE && form instanceof StyleForm12)
						|| (form.getFormStyle() == FormStyle.HIGH_COMMISSION && form instanceof StyleForm13)
						|| (form.getFormStyle() == FormStyle.SEC_KILL && form instanceof StyleForm16)
						|| (form.getFormStyle() == FormStyle.TYPE_BAR && form instanceof StyleForm19)
						|| (form.getFormStyle() == FormStyle.HOT_VIEWPAGE && form instanceof StyleForm20)
				){
					recordCount = 1;
				}else if((form.getFormStyle() == FormStyle.GOOD_COUPONS_EX && form instanceof StyleForm18)){
					recordCount = (form.getStyleFormCount() % 2) == 0 ? (form.getStyleFormCount()/2) : (form.getStyleFormCount()/2+1);
				}
			}
		}
		
		return recordCount;
	}
	
	public StylePagination getSelectedPagination(){
		if(paginations != null && !paginations.isEmpty() 
				&& selectedIndex >= 0 && selectedIndex < paginations.size()){
			return paginations.get(selectedIndex);
		}
		
		return null;
	}

	/**
	 * True only when the group holds two or more forms.
	 */
	public boolean hasMultipleTabs(){
		return items != null && items.size() > 1;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
}
