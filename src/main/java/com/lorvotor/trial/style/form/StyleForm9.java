/*
 * PROCESS_LIST section whose rows are ProcessEntity records, one per trial process.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

import java.util.ArrayList;

public class StyleForm9 extends StyleForm
{
	public static class ProcessEntity extends ItemEntity
	{
		public int TrialProcessID;
		public int TrialID;
		public int GoodsID;
		public String Title;
		public String Price;
		/**
		 * One process may carry several image URLs, unlike the single ImgUrl on other item types.
		 */
		public ArrayList<String> ImgUrls;
		public int ShopType;
		/**
		 * Countdown and Price are held as text, not numbers.
		 */
		public String Countdown;
		public String AlertTitle;
		public String GiveUpHref;
		public int AllegeNum;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.PROCESS_LIST;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
