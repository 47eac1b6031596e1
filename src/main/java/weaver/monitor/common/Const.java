package weaver.monitor.common;

import java.text.SimpleDateFormat;

/**
 * 平台通用常量。
 */
public class Const {
    /**
     * 时间格式，与 jstack 输出首行的时间及库中 datetime 字面量一致
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String UTF8_CHARSET = "UTF-8";
}
