/*
 * Checks a string for null or zero length; a string of spaces counts as present.
 */
package com.torvalio.saslabs.aartiomchant.utils;

public class HttpUtils {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
