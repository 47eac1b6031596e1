/*
 * Enumerates the kinds of print and conversion operations, each constant carrying a Chinese
 * display description that getDescription returns.
 */
package com.zalmevel.teams.print.domain.log;

public enum PrintConversionType {
    PRINT("打印"),
    PREVIEW("预览"),
    ANDROIDCONVER("安卓转化"),
    IOSCONVER("IOS转化"),
    MOBILE("手机H5"),
    ESB("动作流"),
    FILL("填充"),
    SECOND("二开"),
    CONVERT("转换"),
    DOC_PREVIEW("文件预览"),
    BATCH_PRINT("批量打印");

    private final String description;

    PrintConversionType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
