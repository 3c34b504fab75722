/*
 * Groups the enums and flags used to interpret numeric codes from responses. Each enum offers a
 * static converter that parses a string through BaseNdData.parseInt with a fallback, then maps the
 * number through a switch, so unknown or unparsable codes fall back to a default constant rather
 * than failing. The int value stored in each constant mirrors its switch case, so adding a
 * constant needs both a new value and a new case. ShowRightLabel holds bit flags tested with a
 * mask.
 */
package com.lorvotor.trial.netprotocol;

public class NdDataConst {
    public static enum FormStyle {
        NONE(-1),
        HOT_BUTTON(1),
        RECOMMEND_VIEWPAGE(2),
        WATERFALL_FLOW(3),
        BANNER(4),
        HINT(5),
        TITLE(6),
        ORDER_BAR(7),
        PROCESS_RESULT(8),
        PROCESS_LIST(9),
        MSG_LIST(10),
        NOTICE(11),
        NEW_PEOPLE(12),
        HIGH_COMMISSION(13),
        GOOD_COUPONS(14),
        GOOD_COUPONS_ORDER(15),
        SEC_KILL(16),
        ONE_SHARE(17),
        GOOD_COUPONS_EX(18),
        TYPE_BAR(19),
        HOT_VIEWPAGE(20);
        
        public final int value;
        private FormStyle(int val) {
            this.value = val;
        }
        
        /**
         * Unparsable text becomes -1, so "abc" and null give NONE, while "7" gives ORDER_BAR.
         */
        public static FormStyle toFormStyle(String type) {
            return toFormStyle(StyleFormData.parseInt(type, -1));
        }
        
        /**
         * Only 1 to 20 map to styles; 0, 21 or negatives all give NONE.
         */
        public static FormStyle toFormStyle(int type) {
            FormStyle rtn = FormStyle.NONE;
            switch (type) {
            case 1:
                rtn = FormStyle.HOT_BUTTON;
                break;
            case 2:
                rtn = FormStyle.RECOMMEND_VIEWPAGE;
                break;
            case 3:
                rtn = FormStyle.WATERFALL_FLOW;
                break;
            case 4:
                rtn = FormStyle.BANNER;
                break;
            case 5:
                rtn = FormStyle.HINT;
                break;
            case 6:
                rtn = FormStyle.TITLE;
                break;
            case 7:
                rtn = FormStyle.ORDER_BAR;
                break;
            case 8:
                rtn = FormStyle.PROCESS_RESULT;
                break;
            case 9:
                rtn = FormStyle.PROCESS_LIST;
                break;
            case 10:
                rtn = FormStyle.MSG_LIST;
                break;
            case 11:
                rtn = FormStyle.NOTICE;
                break;
            case 12:
                rtn = FormStyle.NEW_PEOPLE;
                break;
            case 13:
                rtn = FormStyle.HIGH_COMMISSION;
                break;
            case 14:
                rtn = FormStyle.GOOD_COUPONS;
                break;
            case 15:
                rtn = FormStyle.GOOD_COUPONS_ORDER;
                break;
            case 16:
                rtn = FormStyle.SEC_KILL;
                break;
            case 17:
                rtn = FormStyle.ONE_SHARE;
                break;
            case 18:
                rtn = FormStyle.GOOD_COUPONS_EX;
                break;
            case 19:
                rtn = FormStyle.TYPE_BAR;
                break;
            case 20:
                rtn = FormStyle.HOT_VIEWPAGE;
                break;
            default:
                break;
            }
            
            return rtn;
        }
    }
    
    public static enum AlignType {
        LEFT, CENTER, RIGHT;
        
        /**
         * Unparsable text defaults to 0, which is LEFT.
         */
        public static AlignType toAlignType(String type) {
            return toAlignType(NdActionData.parseInt(type, 0));
        }
        
        /**
         * Any number outside 0 to 2 also gives LEFT, so 5 aligns left while 2 gives RIGHT.
         */
        public static AlignType toAlignType(int type) {
            AlignType rtn = LEFT;
            switch (type) {
            case 0:
                rtn = LEFT;
                break;
            case 1:
                rtn = CENTER;
                break;
            case 2:
                rtn = RIGHT;
                break;
            default:
                break;
            }
            
            return rtn;
        }
    }
    
    public static enum FrameUserDoType {
        NONE(-1),
        GIVEUP_TRIAL(1);
        
        public final int value;
        private FrameUserDoType(int val) {
            this.value = val;
        }
        
        /**
         * Only a parsed 1 gives GIVEUP_TRIAL; unparsable text becomes 0 and, like every other
         * number, gives NONE.
         */
        public static FrameUserDoType toFrameUserDoType(String type) {
            FrameUserDoType rtn = NONE;

            switch (NdActionData.parseInt(type, 0)) {
            case 1:
                rtn = GIVEUP_TRIAL;
                break;
            default:
                break;
            }
            
            return rtn;
        }
    }
    
    public static enum UserGoOptionsType {
        NONE(0),
        PERSON(1),
        GOODS_DETAIL(2),
        TRIAL_PROCESS(3),
        MESSAGE(4),
        APPEAL_LIST(5),
        COUPOUS_DETAIL(6),
        COUPOUS_ORDER(7);
        
        public final int value;
        private UserGoOptionsType(int val) {
            this.value = val;
        }
        
        /**
         * Codes 1 to 7 map to targets; unparsable text parses to 0, matching NONE's own value, and
         * any other number also gives NONE.
         */
        public static UserGoOptionsType toUserGoOptionsType(String type) {
            UserGoOptionsType rtn = NONE;
            switch (NdActionData.parseInt(type, 0)) {
            case 1:
                rtn = PERSON;
                break;
            case 2:
                rtn = GOODS_DETAIL;
                break;
            case 3:
                rtn = TRIAL_PROCESS;
                break;
            case 4:
                rtn = MESSAGE;
                break;
            case 5:
                rtn = APPEAL_LIST;
                break;
            case 6:
                rtn = COUPOUS_DETAIL;
                break;
            case 7:
                rtn = COUPOUS_ORDER;
                break;
            default:
                break;
            }
            
            return rtn;
        }
    }
    
    public static class ShowRightLabel {
        public static final int NONE = 0;
        public static final int RIGHT_LABEL = 2;
        public static final int NEW_RIGHT_LABEL = 4;
        
        /**
         * Tests whether every bit of one is set in type: is(6, 2) and is(6, 4) are true, is(2, 4)
         * is false, and is(x, NONE) is true for any x.
         */
        public static boolean is(int type, int one) {
            return (type & one) == one;
        }
    }
}
