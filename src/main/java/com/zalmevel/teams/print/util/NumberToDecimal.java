/*
 * Reformats numeric strings with grouping and two decimals, so "1234.5" becomes "1,234.50"; null,
 * empty or unparseable input is returned unchanged.
 */
package com.zalmevel.teams.print.util;

/**
 * 数字格式化
 */
public class NumberToDecimal {
    public static String toDecimal(String number){
        if (number == null || number.isEmpty()) {
            return number;
        }
        try {
            double num = Double.parseDouble(number);
            return String.format("%,.2f", num);
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
