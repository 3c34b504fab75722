/*
 * Holds a goods detail response on SuperByteNdData, so NextUpdateTimeSpan joins the BaseNdData
 * fields. Amounts, counts and times mostly arrive as strings, while ids and type codes are ints.
 * TrialDetailData extends it with trial fields.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;
import java.util.ArrayList;

public class GoodsDetailData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;
    
    /**
     * One description block: an info text paired with an image URL, collected in
     * CommoditydetailsRows.
     */
    public static class Commoditydetails implements Serializable {
        public String Info;
        public String ImgUrl;
    }
    
    public int GoodsID;
    public String ShopName;
    public String NumUnit;
    public String Num;
    public String Price;
    public int activityType;
    public String Title;
    public ArrayList<Commoditydetails> CommoditydetailsRows;
    public String ShopNameShort;
    public String TrialGuide;
    public String CommodityPassword;
    public int TrialProcessID;
    public String Etime;
    public ArrayList<String> ImgUrls;
    public ArrayList<String> objImgUrls;
    public String Specification;
    public int ShopType;
    public ArrayList<String> Keywords;
    public String buyUrl;
    public String Limit;
    public String ApplicationNum;
    public String WinNum;
    public String CautionMoney;
    public String returnMoney;
}
