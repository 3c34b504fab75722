/*
 * WATERFALL_FLOW section that adds nothing beyond the fields StyleForm declares.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm3 extends StyleForm
{	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.WATERFALL_FLOW;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
