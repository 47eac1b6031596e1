/*
 * Adds two numeric strings as doubles; on a NumberFormatException the first string is returned
 * unchanged.
 */
package com.zalmevel.print.core.util.fill;

public class NumberUtil {
    public static String addNumber(String num1, String num2) {
        try {
            double d1 = Double.parseDouble(num1),
                    d2 = Double.parseDouble(num2);
            // "1" plus "2" gives "3.0".
            return String.valueOf(d1 + d2);

        } catch (NumberFormatException e) {
            return num1;
        }
    }
}
