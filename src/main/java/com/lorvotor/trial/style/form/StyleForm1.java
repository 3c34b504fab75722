/*
 * Section reported as HOT_BUTTON whose rows are HotEntity items, each a titled image that links to
 * Href.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm1 extends StyleForm
{
	public static class HotEntity extends ItemEntity
	{
		public String Title;
		public String Href;
		public String ImgUrl;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.HOT_BUTTON;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
