/*
 * BANNER section whose rows are BannerEntity ads, each with a name, an image and a link.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm4 extends StyleForm
{
	public static class BannerEntity extends ItemEntity
	{
		public String AdvName;
		public String ImgUrl;
		public String Href;
	}
	
	/**
	 * Interval and ratio belong to the banner as a whole, not to any single row.
	 */
	public int Interval;
	public String ratio;
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.BANNER;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
