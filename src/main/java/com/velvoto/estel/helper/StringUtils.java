package com.velvoto.estel.helper;

/**
 * 字符串工具类
 */
public final class StringUtils {
    /**
     * 去除字符串的头尾空格(包括: 全角空格\u3000)
     *
     * @param str 原字符串
     * @return 去空格后的字符串
     * @see java.lang.String#trim()
     */
    public static String trimSpaces(String str) {
        if (str == null) {
            return null;
        }

        str = str.trim();
        char[] chArray = str.toCharArray();
        int spaceCh = '\u0020'; // 半角英文空格
        int deSpaceCh = '\u3000'; // 全角空格
        int index = 0, end = chArray.length;

        // trim start space
        while (index < end && (chArray[index] <= spaceCh || chArray[index] == deSpaceCh)) {
            index++;
        }

        // trim end space
        while (index < end && (chArray[end - 1] <= spaceCh || chArray[end - 1] == deSpaceCh)) {
            end--;
        }

        return str.substring(index, end);
    }

    /**
     * 字符串比较 (支持 null)
     *
     * @param str1 字符串
     * @param str2 字符串
     * @return 如果 str1 和 str2 同为 null 或者内容相等返回 true
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * null, empty, non-numeric and out-of-range input all give 0, e.g. "12a" and "2147483648". A
     * result of 0 cannot tell a failure from "0".
     */
    public static int parseIntOrZero(String value) {
        int result = 0;

        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }

        return result;
    }

    /**
     * Same rules as parseIntOrZero, over the long range.
     */
    public static long parseLongOrZero(String value) {
        long result = 0;

        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }

        return result;
    }
}
