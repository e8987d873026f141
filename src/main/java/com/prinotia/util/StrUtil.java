package com.prinotia.util;

/**
 * Null-safe string helpers. Values from JSON, models and edit texts may be null, so every method
 * here answers with a plain default instead of throwing.
 */
public class StrUtil {

    /**
     * null gives "", anything else is returned as is.
     */
    public static String safeStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Decimal text to int, e.g. "03" gives 3. null, "" or text that is not a whole number gives 0.
     */
    public static int safeInt(String s) {
        if (isEmpty(s)) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True only for non-empty text made of the digits 0-9, so "12" passes and "-1", "1.5" or ""
     * do not.
     */
    public static boolean safeIsNumeric(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
