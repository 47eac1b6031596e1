package weaver.monitor.rule.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期时间的文字形式 yyyy-MM-dd HH:mm:ss，与库表中按文字比较的 INFO_TIME 一致
 */
public class DateUtil {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateUtil() {
    }

    /**
     * 前一天 00:00:00
     */
    public static String getYesterdayStartStr() {
        return LocalDate.now().minusDays(1).atStartOfDay().format(FORMATTER);
    }

    /**
     * 前一天 23:59:59
     */
    public static String getYesterdayEndStr() {
        return LocalDate.now().minusDays(1).atTime(LocalTime.of(23, 59, 59)).format(FORMATTER);
    }

    /**
     * 一个月前的此刻
     */
    public static String getMonthAgoStr() {
        return LocalDateTime.now().minusMonths(1).format(FORMATTER);
    }
}
