package com.torderia.common.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null 或 "" 时返回 true
     */
    public static boolean isEmptyString(String str) {
        // Whitespace-only text such as " " does not count as empty.
        return str == null || str.length() == 0;
    }
}
