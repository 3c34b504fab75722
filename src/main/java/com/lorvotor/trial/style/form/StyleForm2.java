/*
 * RECOMMEND_VIEWPAGE section that adds nothing beyond the fields StyleForm declares.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm2 extends StyleForm
{
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.RECOMMEND_VIEWPAGE;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
