// Stand-in for the maker's form value validator (not served by a registry): formats a number to a given scale.
package com.zalmevel.common.form.excel.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Validator {

    /**
     * num with scale decimals, rounded half up when round is set and cut off otherwise, with
     * thousands separators when grouping is set. Text that is not a number comes back unchanged.
     */
    public static String formatNum(String num, int scale, boolean round, boolean grouping) {
        if (num == null) {
            return null;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(num.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return num;
        }
        value = value.setScale(Math.max(scale, 0), round ? RoundingMode.HALF_UP : RoundingMode.DOWN);
        if (!grouping) {
            return value.toPlainString();
        }
        DecimalFormat format = new DecimalFormat(scale > 0 ? "#,##0." + "0".repeat(scale) : "#,##0");
        return format.format(value);
    }
}
