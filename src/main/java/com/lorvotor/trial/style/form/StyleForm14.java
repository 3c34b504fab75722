/*
 * GOOD_COUPONS section that adds no fields or item type of its own beyond StyleForm.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm14 extends StyleForm
{
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.GOOD_COUPONS;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
