/*
 * PROCESS_RESULT section with no row type; it carries two int trial-process values and three
 * display strings.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm8 extends StyleForm
{
	public int TrialProcessAction;
	public int TrialProcessID;
	public String Title;
	public String SubTitle;
	public String Hint;
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.PROCESS_RESULT;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
