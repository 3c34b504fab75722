/*
 * TYPE_BAR section whose rows are TypeBarEntity entries carrying an image, a title, an int type
 * and a herf string.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm19 extends StyleForm
{
	public static class TypeBarEntity extends ItemEntity
	{
		public String img;
		public String title;
		public int type;
		public String herf;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.TYPE_BAR;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
