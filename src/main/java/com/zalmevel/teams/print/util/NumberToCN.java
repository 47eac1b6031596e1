/*
 * Maps any string that parses to numeric zero to the character 零; all other input is returned
 * unchanged.
 */
package com.zalmevel.teams.print.util;

/**
 * 数值为零时返回“零”，其余原样返回
 */
public class NumberToCN {

    public static String toChinese(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        try {
            double num = Double.parseDouble(number);
            // "0.00" and "-0" also count as zero here.
            if(num != 0){
                return number;
            }else {
                return  "零";
            }
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
