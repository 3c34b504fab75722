/*
 * Static string helpers: two byte-size formatters with 1024-based units, plus small null-tolerant
 * helpers for emptiness, integer parsing, choosing the first non-empty value and suffix tests.
 * formatSize relies on formatDecimal to shorten the fractional part.
 */
package com.solmevo.trial.util;

public class StringUtils {

    public static String formatSizeWithUnits(long size, int units) {
        // Each unit is kept until the value reaches 2048 of it, and division truncates: 2047 gives
        // "2047B", 2048 gives "2KB", 5,000,000 gives "4MB".
        if (size < 2 * 1024L) {
            return size + "B";
        } else if (size/1024 < 2 * 1024L) {
            return size / 1024L + "KB";
        } else if (size/1024L/1024L < 2 * 1024L){
            return size / 1024L / 1024L +"MB";
        } else{
            return size / 1024L / 1024L /1024L + "GB";
        }
    }

    public static String formatSize(long size) {
        // Switches unit at 1024: 1536 gives "1.5KB", 1500 gives "1.46KB", 1024 gives "1KB".
        if (size < 1024L)
            return size + "B";
        else if (size / 1024 < 1024L)
            return formatDecimal(size / 1024F) + "KB";
        else if (size / 1024L / 1024L < 1024L)
            return formatDecimal(size / 1024L / 1024F) + "MB";
        else
            return formatDecimal(size / 1024L / 1024L / 1024F) + "GB";
    }

    private static String formatDecimal(double d) {
        String s = String.valueOf(d);
        int k = s.indexOf('.');
        if (k == -1)
            return s;
        if (k == 0)
            s = "0" + s;

        // Up to two decimals are kept only while the integer part has at most two digits; a whole
        // value such as "1.0", or an integer part of three or more digits such as "100.5", keeps
        // only the digits before the point, giving "1" and "100".
        if (!s.endsWith(".0") && k < 3) {
            if (s.length() >= k + 3)
                return s.substring(0, k + 3);
            else
                return s;
        } else {
            return s.substring(0, k);
        }
    }

    public static final boolean isEmpty(String in) {
        return in == null || in.equals("");
    }

    public static int parseIntOrZero(String in) {
        if (in == null)
            return 0;
        try {
            // Integer.parseInt does not trim, so " 5" or "12a" gives 0, as does a value outside
            // int range.
            return Integer.parseInt(in);
        } catch (Exception e) {
        }
        return 0;
    }

    public static String firstNonEmpty(String... args) {
        if (args == null)
            return null;

        for (int i = 0; i < args.length; i++) {
            // Whitespace-only strings count as non-empty.
            if (!isEmpty(args[i]))
                return args[i];
        }

        return null;
    }

    public static boolean endsWithAny(String in, String[] array) {
        // Neither in nor array may be null; an empty array gives false.
        for (String s : array) {
            if (in.endsWith(s))
                return true;
        }
        return false;
    }

    public static String trimOrEmpty(String s) {
        if (s == null)
            return "";
        return s.trim();
    }

    public static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }
}
