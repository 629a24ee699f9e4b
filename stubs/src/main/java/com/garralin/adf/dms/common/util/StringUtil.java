package com.garralin.adf.dms.common.util;

/**
 * Stand-in for the platform's StringUtil: null-safe string checks.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** True for null, "" or text made only of white space. */
    public static boolean isEmptyOrWhiteSpace(String value) {
        return value == null || value.isBlank();
    }

    /** Null-safe equality: two nulls are equal, null and "" are not. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
