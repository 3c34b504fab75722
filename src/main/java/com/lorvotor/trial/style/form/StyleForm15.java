/*
 * GOOD_COUPONS_ORDER section whose rows are CoupousOrderEntity records, one per order.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

public class StyleForm15 extends StyleForm
{
	public static class CoupousOrderEntity extends ItemEntity
	{
		public String order_sn;										//订单号
		public String goods_id;										//商品id
		public String goods_name;									//商品名称
		public String goods_thumbnail_url;							//商品缩略图
		/**
		 * Money amounts here are ints rather than text, unlike the String Price used by other item
		 * types.
		 */
		public int order_amount;									//订单金额
		public int commission_amount;								//佣金金额	
		public int order_status;									//订单状态
		public String bottom_hint_content;							//底部提示内容
		public String order_group_success_time;						//订单支付成功时间	
		public int shop_type;										//店铺类型
		/**
		 * isjdsale and shop_type mirror the fields of the same names on CoupousEntity.
		 */
		public boolean isjdsale;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.GOOD_COUPONS_ORDER;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
