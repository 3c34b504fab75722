/*
 * Holds a coupon goods detail response with snake_case fields and converts it into a
 * StyleForm.CoupousEntity. getCoupousEntity builds a new entity on each call, copying each field
 * one-to-one except has_coupon and isjdsale, which arrive as ints and become booleans. Prices,
 * discounts and quantities stay ints, and times, rates and links stay strings.
 */
package com.lorvotor.trial.netprotocol;

import com.lorvotor.trial.style.form.StyleForm;

public class CoupousDetailData extends BaseNdData {
    public String Tag;
    public int shop_type;
    public String goods_id;
    public String goods_name;
    public String goods_thumbnail_url;
    public String goods_image_url;
    public int sold_quantity;
    public int min_group_price;
    public int min_normal_price;
    public String mall_name;
    public int has_coupon;
    public int coupon_min_order_amount;
    public int coupon_discount;
    public int coupon_total_quantity;
    public int coupon_remain_quantity;
    public String coupon_start_time;
    public String coupon_end_time;
    public String client_rate;
    public String alliance_client_rate;
    public String coupon_link;
    public int isjdsale;
    
    public StyleForm.CoupousEntity getCoupousEntity() {
        StyleForm.CoupousEntity entity = new StyleForm.CoupousEntity();
        entity.Tag = Tag;
        entity.shop_type = shop_type;
        entity.goods_id = goods_id;
        entity.goods_name = goods_name;
        entity.goods_thumbnail_url = goods_thumbnail_url;
        entity.goods_image_url = goods_image_url;
        entity.sold_quantity = sold_quantity;
        entity.min_group_price = min_group_price;
        entity.min_normal_price = min_normal_price;
        entity.mall_name = mall_name;
        // Only exactly 1 maps to true; 0, 2 or -1 all give false, as for isjdsale below.
        entity.has_coupon = has_coupon == 1;
        entity.coupon_min_order_amount = coupon_min_order_amount;
        entity.coupon_discount = coupon_discount;
        entity.coupon_total_quantity = coupon_total_quantity;
        entity.coupon_remain_quantity = coupon_remain_quantity;
        entity.coupon_start_time = coupon_start_time;
        entity.coupon_end_time = coupon_end_time;
        entity.client_rate = client_rate;
        entity.alliance_client_rate = alliance_client_rate;
        entity.coupon_link = coupon_link;
        entity.isjdsale = isjdsale == 1;
        
        return entity;
    }
}
