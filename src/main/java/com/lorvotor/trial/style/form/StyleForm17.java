/*
 * ONE_SHARE section whose rows are OneShareEntity posts, each embedding a CoupousEntity product
 * and a list of sized images.
 */
package com.lorvotor.trial.style.form;

import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;

import java.io.Serializable;
import java.util.ArrayList;

public class StyleForm17 extends StyleForm
{
	public static class OneShareEntity extends ItemEntity
	{
		public int id;
		public String oneShareName;
		public String samllImg;
		public String comment;
		public String goodsHerf;
		public CoupousEntity goodstyle;
		public String shareDes;
		public int shareNum;
		public String createTime;
		/**
		 * ImageEntity does not extend ItemEntity, so images live in this list rather than in Rows.
		 */
		public ArrayList<ImageEntity> imgs;
	}
	
	/**
	 * It implements Serializable itself so that a serialized post can include its images.
	 */
	public static class ImageEntity implements Serializable
	{
		public String url;
		public int width;
		public int height;
	}
	
	@Override
	public final FormStyle getFormStyle()
	{
		return FormStyle.ONE_SHARE;
	}
	
	public String getMotionUrl(){
		return "";
	}
}
