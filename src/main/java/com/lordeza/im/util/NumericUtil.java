package com.lordeza.im.util;

/**
 * Number checks.
 */
public class NumericUtil {

    private NumericUtil() {
    }

    /**
     * true when the text is one or more ASCII digits 0-9; false for null or empty text.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
