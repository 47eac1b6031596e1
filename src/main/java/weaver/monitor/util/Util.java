package weaver.monitor.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 常用的空值判断与转换。
 */
public class Util {
    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * 只由数字组成，空串不算
     */
    public static boolean isNumeric(String s) {
        return StringUtils.isNumeric(s);
    }

    /**
     * null 转为空串
     */
    public static String null2String(Object s) {
        return s == null ? "" : s.toString();
    }

    /**
     * null 或空白时取默认值
     */
    public static String null2String(Object s, String def) {
        return s == null || StringUtils.isBlank(s.toString()) ? def : s.toString();
    }
}
