/*
 * HIGH_COMMISSION section whose rows are CommissionEntity items holding a title, sTitle, image and
 * link.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm13 extends StyleForm
{
	public static class CommissionEntity extends ItemEntity
	{
		public String Title;
		public String sTitle;
		public String Href;
		public String ImgUrl;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.HIGH_COMMISSION;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
