/*
 * GOOD_COUPONS_EX section with no fields or item type beyond StyleForm.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm18 extends StyleForm
{
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.GOOD_COUPONS_EX;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
