package weaver.monitor.util;

import java.util.regex.Pattern;

/**
 * 表名、字段名拼进 SQL 之前的检查，防止 SQL 注入：只允许字母、数字、下划线和 $。
 */
public class TableFieldCheckUtil {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_$]+");

    public static void checkTableOrFieldName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("非法的表名或字段名:" + name);
        }
    }
}
