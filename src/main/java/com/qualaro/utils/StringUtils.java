package com.qualaro.utils;

/**
 * Fallbacks for the nullable localized strings.
 */
public class StringUtils {
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The value, or the fallback where the value is null or empty. */
    public static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
