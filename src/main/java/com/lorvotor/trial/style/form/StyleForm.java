/*
 * Base type for one styled section of a form: shared header fields plus a Rows list whose elements
 * are ItemEntity subclasses, one per displayed item. Each subclass names its layout through
 * getFormStyle, while getStyleFormCount and cloneFieldsTo let callers size and copy a section
 * without knowing its concrete type.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class StyleForm implements Serializable
{
	private static final long serialVersionUID = 1L;	
	
	/**
	 * Common base for row items so Rows can hold any section's item type; Tag is the only field
	 * they all share.
	 */
	public static class ItemEntity implements Serializable
	{
		public String Tag;
	}
	
	public String ID;
	public String Name;
	public String GroupIndex;
	public int RowCol;
	public int RecordCount;
	public ArrayList<ItemEntity> Rows;
	public String MoreHref;
	public String NextHref;
	
	/**
	 * Starts false on every new instance, and cloneFieldsTo does not copy it.
	 */
	public boolean needUpdate = false;	
	
	public abstract FormStyle getFormStyle();
	
	/**
	 * The default returns null; every subclass here overrides it to return an empty string
	 * instead.
	 */
	public String getMotionUrl(){
		return null;
	}
	
	/**
	 * A section with no rows still counts as one: null or empty Rows gives 1, while three rows
	 * give 3.
	 */
	public int getStyleFormCount(){
		if(Rows == null || Rows.isEmpty())return 1;
		return Rows.size();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)return false;
		if(obj == this)return true;
		if(!(obj instanceof StyleForm))return false;
		StyleForm f = (StyleForm)obj;
		return (toString().equals(f.toString()));
	}
	
	public void cloneFieldsTo(StyleForm f, boolean cloneItems)
	{
		// Always copies the plain fields; Rows is copied only when cloneItems is true.
		if(f == null)return;
		f.ID = this.ID;
		f.Name = this.Name;
		f.GroupIndex = this.GroupIndex;
		f.RowCol = this.RowCol;
		f.RecordCount = this.RecordCount;
		f.MoreHref = this.MoreHref;
		f.NextHref = this.NextHref;
		if(!cloneItems)return;
		
		// This assigns the same list reference, so both sections then share one Rows list and see
		// each other's changes to it.
		f.Rows = this.Rows;
	}
	
	/**
	 * Product row item; Price is kept as text, while ResidualQuantity and Limit are whole numbers.
	 */
	public static class GoodsEntity extends ItemEntity
	{
		public String Title;
		public String ImgUrl;
		public String Price;
		public String DetailHref;				//购物地址
		public String GoodsID;
		public String returnMoney;				//返现
		
		public int ResidualQuantity;			//剩余量
		public int Limit;						//限购
		public int ShopType;					//来源
	}
	
	public static class CoupousEntity extends ItemEntity
	{
		public String goods_id;										//商品id
		public String goods_name;									//商品名称
		public String goods_image_url;								//商品主图
		public String goods_thumbnail_url;							//商品缩略图
		public int min_group_price;									//拼团价
		public int min_normal_price;								//最小单买价
		public int coupon_discount;									//优惠券面值
		public int coupon_min_order_amount;							//优惠券使用门槛
		public int sold_quantity;									//销量
		public String coupon_start_time;							//优惠券发放开始时间
		public String coupon_end_time;								//优惠券使用截止时间
		public String mall_name;									//店铺名称
		public int shop_type;										//店铺类型
		public boolean has_coupon;									//是否有优惠券
		public String coupon_link;									//优惠券二合一链接
		public int coupon_remain_quantity;							//优惠券剩余数量
		public int coupon_total_quantity;							//优惠券总数量
		public String client_rate;									//用户预估返佣比例
		public String alliance_client_rate;							//用户预估浮动收益
		public boolean isjdsale;
	}
}
