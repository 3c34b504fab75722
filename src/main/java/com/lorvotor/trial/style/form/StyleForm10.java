/*
 * Message-list section, reported as MSG_LIST, whose rows are MsgEntity notifications.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm10 extends StyleForm
{
	public static class MsgEntity extends ItemEntity
	{
		public String NotificationID;
		public String NotificationTitle;
		public String NotificationContent;
		public String DetailHref;
		/**
		 * Read state is stored as an int, not a boolean.
		 */
		public int IsRead;
		public String AddTime;
		public String ImgUrl;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.MSG_LIST;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
