/*
 * TITLE section holding Title and RightTitle strings; bCenter is an int, not a boolean.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm6 extends StyleForm
{
	public String Title;
	public String RightTitle;
	public int bCenter;
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.TITLE;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
