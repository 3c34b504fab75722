/*
 * SEC_KILL section whose rows are SecKillEntity time slots; is_more is a flag for the whole
 * section, not for each row.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm16 extends StyleForm
{
	public boolean is_more;													//更多入口
	
	public static class SecKillEntity extends ItemEntity
	{
		/**
		 * All times are held as strings, so any ordering or comparison by time needs them parsed
		 * first.
		 */
		public String start_time;												//秒杀开始时间
		public String end_time;													//秒杀结束时间
		public String href;													//指向地址
		public boolean is_selected;											//是否选中
		public String cur_time;												//当前时间
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.SEC_KILL;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
