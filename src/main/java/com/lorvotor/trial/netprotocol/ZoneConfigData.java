/*
 * Holds a zone's configuration as public fields: image and share addresses, handling-fee and
 * cash-out values kept as strings, a hide-verify integer flag, and three lists of content rows,
 * type entries and search groups. Each nested row type implements Serializable, so an instance can
 * carry its lists along when it is serialized.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;
import java.util.ArrayList;

public class ZoneConfigData extends SuperByteNdData {

    /**
     * Serialization version of this class; it has to change if the field layout changes in an
     * incompatible way.
     */
    private static final long serialVersionUID = 1L;
    public String Img150150;
    public String Img160160;
    public String Img360360;
    public String getBindNewFee;
    public String getInviteAwardFee;
    public String getInviteShareUrl;
    public String ShareLogo;
    public String HandlingFee;
    public String MinHandlingFee;
    public String MaxHandlingFee;
    public String HandlingTipBox;
    public String HandlingTipTop;
    public String MinCashOut; //最低可提现金额
    public ArrayList<Ctrows> ctrows;
    public ArrayList<JDTypeItem> JDTypeRows;
    public ArrayList<JDSearchItem> JDSearchRows;
    public int hideVerify; //隐藏验证

    public static class Ctrows implements Serializable{
        public String ImgUrl;
        public String DetailHref;
        public String Title;
    }

    public static class JDTypeItem implements Serializable{
        public String JDTypeID;
        public String Href;
        public String Title;
    }

    public static class JDSearchItem implements Serializable{
        /**
         * Each search group holds a title plus its rows, and each row pairs an integer order type
         * with an integer order ID.
         */
        public ArrayList<SRowsItem> SRows;
        public String Title;
    }

    public static class SRowsItem implements Serializable{
        public int OrderType;
        public int OrderID;
    }
}
