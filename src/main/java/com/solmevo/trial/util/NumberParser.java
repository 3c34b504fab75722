/*
 * Converts strings to numbers, returning a fallback value instead of throwing, formats doubles
 * with precision that depends on their size, and produces random integers. parseShort, parseInt,
 * parseLong, the Hex parsers and parseShortDecimal all go through parseNumber, which builds a
 * BigInteger in radix 8, 16 or 10 and then narrows it. The other Decimal parsers and the float and
 * double parsers call the standard Java parsers directly. Failed parses are logged through Logger,
 * at error level in parseNumber and debug level elsewhere. formatDistance combines parseDouble
 * with formatDecimal to choose metres or kilometres.
 */
package com.solmevo.trial.util;

import android.text.TextUtils;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Pattern;

public class NumberParser {

    /**
     * @param from inclusive
     * @param to   inclusive
     */
    public static int randomInt(int from, int to) {
        Random random = new Random();
        // nextInt(to - from + 1) yields 0 through to - from, so randomInt(1, 6) returns 1 to 6. to
        // must not be below from, otherwise the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return random.nextInt(to - from + 1) + from;
    }




    public static boolean isNumeric(String text) {
        boolean residual = false;
        if (!TextUtils.isEmpty(text)) {
            // Only ASCII digits pass, so a sign, a decimal point or whitespace makes the result
            // false, as do null and empty input.
            residual = Pattern.compile("[0-9]+").matcher(text).matches();
        }
        return residual;
    }




    public static short parseShort(String str) {
        return parseShort(str, (short) 0);
    }

    public static short parseShort(String str, short defaultVal) {
        // Radix 8, so parseShort("17") gives 15. A value beyond the short range wraps, because
        // shortValue keeps only the low 16 bits.
        return parseNumber(str, defaultVal, 8).shortValue();
    }




    public static int parseInt(String str) {
        return parseInt(str, 0);
    }

    public static int parseInt(String str, int defaultVal) {
        // Also octal: parseInt("12") returns 10, and "9" is not a valid digit, so the default is
        // returned.
        return parseNumber(str, defaultVal, 8).intValue();
    }




    public static long parseLong(String str) {
        return parseLong(str, 0);
    }

    public static long parseLong(String str, long defaultVal) {
        return parseNumber(str, defaultVal, 8).longValue();
    }




    public static short parseShortHexDefault(String str) {
        return parseShortHex(str, (short) 0);
    }

    public static short parseShortHex(String str, short defaultVal) {
        // Radix 16, so "ff" gives 255, while "ffff" wraps to -1 in shortValue.
        return parseNumber(str, defaultVal, 16).shortValue();
    }




    public static int parseIntHex(String str) {
        return parseIntHex(str, 0);
    }

    public static int parseIntHex(String str, int defaultVal) {
        return parseNumber(str, defaultVal, 16).intValue();
    }




    public static long parseLongHex(String str) {
        return parseLongHex(str, 0);
    }

    public static long parseLongHex(String str, long defaultVal) {
        return parseNumber(str, defaultVal, 16).longValue();
    }




    public static int parseIntDecimal(String val) {
        return parseIntDecimal(val, 0);
    }

    public static int parseIntDecimal(String val, int defaultVal) {
        int number = defaultVal;
        if (!TextUtils.isEmpty(val)) {
            try {
                // Integer.parseInt accepts a leading sign but no spaces. On any failure the
                // default stays and the exception is logged at debug level.
                number = Integer.parseInt(val);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }

        return number;
    }




    public static double parseDouble(String val) {
        return parseDouble(val, 0);
    }

    public static double parseDouble(String val, double defaultVal) {
        double number = defaultVal;
        if (!TextUtils.isEmpty(val)) {
            try {
                // Double.parseDouble trims surrounding whitespace and also accepts forms such as
                // 1e3 or NaN.
                number = Double.parseDouble(val);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return number;
    }




    public static float parseFloat(String val) {
        return parseFloat(val, 0);
    }

    public static float parseFloat(String val, float defaultVal) {
        float number = defaultVal;
        if (!TextUtils.isEmpty(val)) {
            try {
                number = Float.parseFloat(val);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return number;
    }

    public static long parseLongDecimal(String val) {
        return parseLongDecimal(val, 0);
    }

    public static long parseLongDecimal(String val, long defaultVal) {
        long number = defaultVal;
        if (!TextUtils.isEmpty(val)) {
            try {
                number = Long.parseLong(val);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return number;
    }




    public static short parseShortDecimalDefault(String str) {
        return parseShortDecimal(str, (short) 0);
    }

    public static short parseShortDecimal(String str, short defaultVal) {
        // Decimal, but narrowed like the others: "40000" becomes -25536.
        return parseNumber(str, defaultVal, 10).shortValue();
    }




    // -------------------- private --------------------

    /**
     * Parses str in the given radix, returning defaultVal when it cannot be parsed.
     *
     * @param radix only used when &gt;2 and &lt;36
     */
    private static Number parseNumber(String str, Number defaultVal, int radix) {
        // defaultVal is required; passing null throws NumberFormatException rather than returning
        // a value.
        if (defaultVal == null) {
            throw new NumberFormatException();
        }
        // Radixes 2 and 36 are rejected along with anything outside them; the callers here pass
        // only 8, 10 and 16.
        if (radix <= 2 || radix >= 36 || str == null) {
            return defaultVal;
        }

        Number number;

        try {
            // remove prefix
            if (radix == 16 && str.startsWith("0x") || str.startsWith("0X")) {
                str = str.substring(2);
            } else if (radix == 8 && str.startsWith("0") && str.length() > 1) {
                // An octal leading zero is dropped when more digits follow, so "017" parses as 17
                // in base 8, which is 15, while "0" is kept.
                str = str.substring(1);
            }

            // BigInteger accepts a leading minus sign and any length, so the value exists at full
            // size before the callers narrow it.
            number = new BigInteger(str, radix);
        } catch (Exception e) {
            // Invalid digits or an empty string end up here and yield the default.
            number = defaultVal;
            Logger.error(e);
        }

        return number;
    }




    public static String formatDecimal(double val) {
        return formatDecimal(val, false);
    }

    /**
     * @param fixTwoFraction always format with two fraction digits
     */
    public static String formatDecimal(double val, boolean fixTwoFraction) {
        String numberText = "";
        if (fixTwoFraction) {
            numberText = formatWith(val, new DecimalFormat("#0.00"));
        } else {
            // Larger values get fewer fraction digits: 123.46 gives 123, 12.34 gives 12.3 and
            // 3.456 gives 3.46. Negative values take the two-digit branch.
            if (val >= 100) {
                numberText = formatWith(val, new DecimalFormat("#0"));
            } else if (val >= 10) {
                numberText = formatWith(val, new DecimalFormat("#0.0"));
            } else {
                numberText = formatWith(val, new DecimalFormat("#0.00"));
            }
        }
        return numberText;
    }

    public static String formatWith(double val, DecimalFormat df) {
        String numberText = "";
        if (df != null) {
            numberText = df.format(val);
            // Stripping runs only when a dot follows the first character, so 3.10 becomes 3.1 and
            // 12.00 becomes 12, while integer output such as 100 keeps its zeros. In a locale
            // whose decimal separator is a comma, no dot appears and nothing is stripped.
            if (numberText.indexOf(".") > 0) {
                // remove trailing zeros and a trailing '.'
                numberText = numberText.replaceAll("0+?$", "").replaceAll("[.]$", "");
            }
        }
        return numberText;
    }




    /**
     * @param string distance in meters
     * @return [0]: value, [1]: unit
     */
    public static String[] formatDistance(String string) {
        String[] result = new String[]{"0", "m"};

        if (string != null && string.length() > 0) {

            double val = parseDouble(string);

            // more than 1000 meters are shown in kilometers
            if (val > 1000) {
                result[0] = formatDecimal(val / 1000);
                result[1] = "km";
            } else {
                result[0] = formatDecimal(val);
                result[1] = "m";
            }
        }

        return result;
    }
}
