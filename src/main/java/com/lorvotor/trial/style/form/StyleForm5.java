/*
 * HINT section with no row type of its own; its content is the InnerHtml text plus an int State.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm5 extends StyleForm
{
	public String InnerHtml;
	public int State;
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.HINT;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
