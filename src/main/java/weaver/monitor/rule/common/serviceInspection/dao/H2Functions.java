package weaver.monitor.rule.common.serviceInspection.dao;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * 平台库为 H2 时补上巡检历史查询所用的 MySQL 函数 DATE_FORMAT（启动时登记为 H2 的函数）。
 */
public class H2Functions {

    public static final String CREATE_DATE_FORMAT = "CREATE ALIAS IF NOT EXISTS DATE_FORMAT FOR \"" + H2Functions.class.getName() + ".dateFormat\"";

    private H2Functions() {
    }

    /**
     * MySQL 的 DATE_FORMAT：%Y 年、%m 月、%d 日、%H 时、%i 分、%s 秒、%T 即 %H:%i:%s，其余字符原样
     */
    public static String dateFormat(Timestamp time, String format) {
        if (time == null || format == null) {
            return null;
        }
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char spec = format.charAt(++i);
                switch (spec) {
                    case 'Y': pattern.append("yyyy"); break;
                    case 'm': pattern.append("MM"); break;
                    case 'd': pattern.append("dd"); break;
                    case 'H': pattern.append("HH"); break;
                    case 'i': pattern.append("mm"); break;
                    case 's': pattern.append("ss"); break;
                    case 'T': pattern.append("HH:mm:ss"); break;
                    default: pattern.append('\'').append(spec == '\'' ? "''" : String.valueOf(spec)).append('\'');
                }
            } else if (Character.isLetter(c) || c == '\'') {
                pattern.append('\'').append(c == '\'' ? "''" : String.valueOf(c)).append('\'');
            } else {
                pattern.append(c);
            }
        }
        return new SimpleDateFormat(pattern.toString()).format(time);
    }
}
