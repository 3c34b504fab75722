/*
 * Holds a list of appeal records in Rows plus a RepresentationsID. Each AppealItem carries a
 * creation time, two users' names and images, image URLs, reasons, remarks, an int status and a
 * goods id.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;
import java.util.ArrayList;

public class AppealListData extends BaseNdData {
    public ArrayList<AppealItem> Rows;
    public int RepresentationsID;
    
    public class AppealItem implements Serializable {
        public String CreateTime;
        public String SkUserName;
        public String SkUImg;
        public String SjUserName;
        public String SjUImg;
        public ArrayList<String> ImgUrl;
        public String Reasons;
        public String Remarks;
        public int Status;
        public int GoodsID;
    }
}
