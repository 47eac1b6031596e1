package weaver.monitor.rule.common.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time text in the formats that the install and log pages use.
 */
public class TimeUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeString() {
        return getFormartString(new Date(), DATE_TIME_PATTERN);
    }

    public static String getFormartString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses time with the pattern. Fields the pattern lacks keep the epoch defaults, so "02:30"
     * with "HH:mm" gives hour 2 and minute 30.
     */
    public static Calendar getCalendar(String time, String pattern) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern).parse(time));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("时间格式错误：" + time + "，应为" + pattern, e);
        }
    }
}
