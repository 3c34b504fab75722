/*
 * NEW_PEOPLE section whose rows are NewPeopleEntity items, each only an image and a URL string.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm12 extends StyleForm
{

	public static class NewPeopleEntity extends ItemEntity
	{
		public String Img;
		public String Url;
	}

	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.NEW_PEOPLE;
	}

	public String getMotionUrl(){
		return "";
	}
}
