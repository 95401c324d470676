/*
 * Lenient string-to-number parsing that returns a fallback instead of throwing: NaN for doubles, 0
 * or a caller-given default for integers, and 0 for longs.
 */
package ru.yandex.afisha.util;

import android.text.TextUtils;

public class ValueHelper {
private ValueHelper() {
        
        }

    public static double getDouble(String stringToParse) {
        // Null, empty or unparseable input gives NaN, so callers must test the result with
        // Double.isNaN.
        double result = Double.NaN;
        try {
            if (TextUtils.isEmpty(stringToParse) == false) {
                result = Double.parseDouble(stringToParse);
            }
        } catch (Exception e) {
            result = Double.NaN;
        }

        return result;
    }

    public static int getInteger(String stringToParse) {
        return getInteger(stringToParse, 0);
    }

    public static int getInteger(String stringToParse, int defVal) {
        // Empty or malformed input such as "12a", or a value beyond int range, returns defVal.
        int result = defVal;
        try {
            if (stringToParse != null) {
                result = Integer.parseInt(stringToParse);
            }
        } catch (Exception e) {
            result = defVal;
        }

        return result;
    }

    public static long getLong(String stringToParse) {
        long result = 0;
        try {
            if (stringToParse != null) {
                result = Long.parseLong(stringToParse);
            }
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }
}
