/*
 * NOTICE section whose rows are NoticeEntity items with a title, a time, body text and a Herf
 * string.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm11 extends StyleForm
{
	public static class NoticeEntity extends ItemEntity
	{
		public String Title;
		public String Time;
		public String Content;
		public String Herf;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.NOTICE;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
