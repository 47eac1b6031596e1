// Stand-in for the maker's money-type enum (not served by a registry): a currency code names the constant, NULLVAL means no currency.
package com.zalmevel.common.form.data.detail;

public enum FieldDescribeType {
    NULLVAL("", ""),
    CNY("人民币", "Chinese Yuan"),
    USD("美元", "US Dollar"),
    EUR("欧元", "Euro"),
    GBP("英镑", "British Pound"),
    JPY("日元", "Japanese Yen"),
    HKD("港币", "Hong Kong Dollar");

    private final String chineseName;
    private final String englishName;

    FieldDescribeType(String chineseName, String englishName) {
        this.chineseName = chineseName;
        this.englishName = englishName;
    }

    /**
     * The currency's Chinese name, or its English name when chinese is false.
     */
    public String getDescription(boolean chinese) {
        return chinese ? chineseName : englishName;
    }
}
