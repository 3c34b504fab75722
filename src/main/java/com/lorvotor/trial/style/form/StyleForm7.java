/*
 * ORDER_BAR section whose rows are OrderBarEntity groups, each with a title and its own list of
 * OrderEntity items.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

import java.util.ArrayList;

public class StyleForm7 extends StyleForm
{
	public static class OrderEntity extends ItemEntity
	{
		public int OrderID;
		public String OrderUrl;
		public boolean IsSelection;
	}
	
	public static class OrderBarEntity extends ItemEntity
	{		
		public String Title;
		/**
		 * This nested list is separate from Rows; each entry has an int id, a URL and a selection
		 * flag.
		 */
		public ArrayList<OrderEntity> RowsOrder;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.ORDER_BAR;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
