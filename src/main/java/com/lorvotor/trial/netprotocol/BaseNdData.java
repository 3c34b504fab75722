/*
 * Base for response data classes: stores the Base-prefixed status fields, defines result code
 * constants and the Pagination holder, and offers static converters. parseInt, parseFloat,
 * parseLong and parseBoolean return a default instead of throwing on null or malformed input,
 * logging the failure; split breaks "#"-joined text; withoutForeAftInterpunction strips one pair
 * of wrapping quotes.
 */
package com.lorvotor.trial.netprotocol;

import android.text.TextUtils;

import com.solmevo.trial.util.Logger;

import java.io.Serializable;
import java.util.Locale;

public class BaseNdData implements Serializable {
    protected static final long serialVersionUID = 1L;
    
    public static final String SEPARATOR = "#";
    
    public static final int RESULT_SUCCSSED = 10000;
    public static final int RESULT_SERVER_ERROR = 10001;
    public static final int RESULT_REQUEST_ERROR = 10002;
    public static final int RESULT_SIGN_ERROR = 10003;
    public static final int RESULT_LOGIN_ERROR = 10005;
    public static final int RESULT_SESSION_OVERDUE = 10006;
    
    public static class Pagination implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public int recordNum;
	    public int pageSize;
	    public int pageIndex;
	    public int pageNum;
	    
	    /**
	     * Copies all four fields at once; a null argument leaves this page unchanged.
	     */
	    public void setPageInfo(Pagination page) {
            if (page != null) {
                this.recordNum = page.recordNum;
                this.pageSize = page.pageSize;
                this.pageIndex = page.pageIndex;
                this.pageNum = page.pageNum;
            }
        }
        
        @Override
        public String toString() {
            return "recordNum: " + recordNum + ", pageSize: " + pageSize + 
                    ", pageIndex: " + pageIndex + ", pageNum: " + pageNum;
        }
	}
	
	public int BaseStatusCode;
    public String BaseStatus;
    public String BaseStatusDescription;
    public Object BaseOutput;
    
	
	public static int parseInt(String val) {
	    return parseInt(val, 0);
	}
	
	/**
	 * Null, empty or non-numeric input returns def, so parseInt("12a", 5) gives 5 after logging
	 * "12a".
	 */
	public static int parseInt(String val, int def) {
        int rtn = def;
        try {
            rtn = Integer.parseInt(val);
        } catch (Exception e) {
            Logger.error("$$  ERROR: [parseInt]: " + val);
        }
        
        return rtn;
	}
	
	public static float parseFloat(String val) {
	    return parseFloat(val, 0.0f);
	}
	
	public static float parseFloat(String val, float def) {
        float rtn = def;
        try {
            rtn = Float.parseFloat(val);
        } catch (Exception e) {
            Logger.error("$$  [parseFloat]" + val);
        }
        
        return rtn;
    }
	
	public static long parseLong(String val) {
	    return parseLong(val, 0l);
	}
	
	/**
	 * Logs the exception message rather than the input value.
	 */
	public static long parseLong(String val, long def) {
        long rtn = def;
        try {
            rtn = Long.parseLong(val);
        } catch (Exception e) {
            Logger.error("[parseLong]" + e.getMessage());
        }
        
        return rtn;
    }
	
	/**
	 * Only "1" or "true" in any case count as true; null makes toLowerCase throw, which is caught
	 * and logged, leaving false.
	 */
	public static boolean parseBoolean(String val) {
        boolean rtn = false;
        
        try {
            if ("1".equals(val) || "true".equals(val.toLowerCase(Locale.getDefault()))) {
                rtn = true;
            }
        } catch (Exception e) {
            Logger.error("$$  [parseBoolean]: " + val);
        }
        
        return rtn;
	}
	
	public static String[] split(String val) {
	    return split(val, SEPARATOR);
	}
	
	/**
	 * Returns null rather than an empty array for null or empty input. The separator is a regular
	 * expression, and trailing empty pieces are dropped, so "a#b##" gives [a, b].
	 */
	protected static String[] split(String val, String separator) {
	        String[] rtn = null;
	        if (!TextUtils.isEmpty(val)) {
	            rtn = val.split(separator);
	        }
	        
	        return rtn;
	    }
	
    private static final String[] INTERPUNCTIONS = {"'", "\""};
    /**
     * With no interpunction given, single quotes are stripped before double quotes, so '"x"'
     * becomes "x" and then x; the result is trimmed, and null passes through unchanged.
     */
    public static String withoutForeAftInterpunction(String text, String interpunction) {
    	String nTxt = text;
    	if (TextUtils.isEmpty(interpunction)) {
	    	for (String s : INTERPUNCTIONS) {
	    		nTxt = withoutForeAftSingleSign(nTxt, s);
	    	}
    	} else {
    		nTxt = withoutForeAftSingleSign(nTxt, interpunction);
    	}
    	
        if (!TextUtils.isEmpty(nTxt)) {
        	nTxt = nTxt.trim();
        }
        
        return nTxt;
    }
    
    /**
     * Removes one matching pair around the text, but if the sign recurs inside the stripped text
     * past its first character the original text is kept: 'ab' becomes ab, while 'a'b' stays as it
     * is.
     */
    private static String withoutForeAftSingleSign(String text, String sign) {
    	String nTxt = text;
    	if (!TextUtils.isEmpty(nTxt) && 
        		nTxt.startsWith(sign) && 
        		nTxt.endsWith(sign)) {
        	nTxt = nTxt.substring(1, nTxt.length() - 1);
        	if (nTxt.indexOf(sign) > 0) {
        		nTxt = text;
        	}
        }
    	
    	return nTxt;
    }
}
