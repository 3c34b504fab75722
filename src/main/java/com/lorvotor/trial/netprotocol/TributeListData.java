/*
 * Holds Rows of TributeItem entries, each with a user's image, name, int promotion role, creation
 * time and this, last and accumulated tribute strings.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;
import java.util.ArrayList;

public class TributeListData extends BaseNdData {
    public ArrayList<TributeItem> Rows;
    
    public class TributeItem implements Serializable {
        public String UImg;
        public String UserName;
        public int PromotionRole;
        public String CreatTime;
        public String ThisTribute;
        public String LastTribute;
        public String AccumulativeTribute;
    }
}
