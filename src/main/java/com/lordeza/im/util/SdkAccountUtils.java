/*
 * Joins a snow id and an app code into one account string.
 */
package com.lordeza.im.util;

/**
 * SdkAccount's Auxiliary method utils<br/>
 *
 */
public class SdkAccountUtils {

    private SdkAccountUtils(){}

    public static String convertSdkAccount(String snowId, String appCode) {
        // Example: "123" and "abc" give "123*abc"; a null argument makes concat throw.
        return "".concat(snowId).concat("*").concat(appCode);
    }
}
