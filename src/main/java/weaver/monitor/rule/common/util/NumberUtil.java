package weaver.monitor.rule.common.util;

/**
 * 数字转中文
 */
public class NumberUtil {
    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] UNITS = {"", "十", "百", "千"};

    private NumberUtil() {
    }

    /**
     * 0 到 9999 的整数转中文读法，如 1 为“一”，10 为“十”，21 为“二十一”，105 为“一百零五”
     */
    public static String numberToChinese(int number) {
        if (number == 0) {
            return DIGITS[0];
        }
        String digits = String.valueOf(number);
        StringBuilder result = new StringBuilder();
        boolean zero = false;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            int unit = digits.length() - 1 - i;
            if (digit == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                result.append(DIGITS[0]);
                zero = false;
            }
            if (!(digit == 1 && unit == 1 && i == 0)) {
                result.append(DIGITS[digit]);
            }
            result.append(UNITS[unit]);
        }
        return result.toString();
    }
}
