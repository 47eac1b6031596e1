/*
 * Static helpers that classify a FieldConversionConfig cell (operation node, print date, print
 * count, printer), render the current time as print-date text, detect HTML-looking content, and
 * pull QR-code text out of a JSON placeholder value. The QR path checks the component key against
 * the supported component types before it returns any content, and no helper keeps state between
 * calls.
 */
package com.zalmevel.print.core.util;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.form.component.base.ComponentConfig;
import com.zalmevel.common.form.component.base.ComponentType;
import com.zalmevel.common.print.util.common.PrintUtil;
import com.zalmevel.common.print.util.common.json.JsonUtil;
import com.zalmevel.teams.print.domain.FieldConversionConfig;
import com.zalmevel.teams.print.domain.PlaceholderType;
import com.zalmevel.teams.print.util.date.DateUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析工具类
 */
public class PrtAnalysisUtil implements Serializable {


    private static final long serialVersionUID = 3877477374057742095L;

    /**
     * 二维码组件是否支持
     *
     * @param componentKey 组件key
     * @return 返回值
     */
    public static boolean isComponentSupportFieldQRCode(String componentKey) {
        // 支持的组件 数字 单行文本 编号等
        return ComponentConfig.isNumberComponent(componentKey)
                || ComponentConfig.isTextComponent(componentKey)
                || ComponentType.SerialNumber.toString().equalsIgnoreCase(componentKey);
    }


    /**
     * 判断操作节点
     *
     * @param fieldConversionConfig 配置
     * @return true 存在 false 不存在
     */
    public static boolean isOperationNode(FieldConversionConfig fieldConversionConfig) {
        // The comparison is against the enum constant, so a null placeholder type gives false, but
        // the config itself must not be null.
        return PlaceholderType.operationNode.equals(fieldConversionConfig.getPlaceholderType());
    }

    /**
     * 是否打印时间
     *
     * @param fieldConversionConfig 转化配置对象
     * @return true-打印时间 false-非打印时间
     */
    public static boolean isPrintDate(FieldConversionConfig fieldConversionConfig) {
        // This is an exact, case-sensitive match on the cell value, and printCount and printer
        // below are checked the same way.
        return "printDate".equals(fieldConversionConfig.getCellValue());
    }

    /**
     * 获取打印的时间
     *
     * @param fieldConversionConfig 时间相关
     * @return 默认格式时间
     */
    public static String getPrintDateContent(FieldConversionConfig fieldConversionConfig) {
        // 默认格式时间
        LocalDateTime currentDate = LocalDateTime.now();
        // The current time is first rendered in this fixed pattern, and DateUtils then reformats
        // that text.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String contentDate = currentDate.format(formatter);
        // A non-empty custom dateFormat takes priority; otherwise the config's dateType decides
        // the output, with the "fixed" mode passed to DateUtils.
        if (PrintUtil.isNotEmpty(fieldConversionConfig.getDateFormat())) {
            return DateUtils.format(contentDate, fieldConversionConfig.getDateFormat());
        }
        return DateUtils.findDateContent(contentDate, fieldConversionConfig.getDateType(), "fixed");
    }

    /**
     * 是否打印次数
     *
     * @param fieldConversionConfig 转化配置对象
     * @return true-打印次数 false-非打印次数
     */
    public static boolean isPrintCount(FieldConversionConfig fieldConversionConfig) {
        return "printCount".equals(fieldConversionConfig.getCellValue());
    }

    /**
     * 是否打印打印设备
     *
     * @param fieldConversionConfig 转化配置对象
     * @return true-打印设备 false-非打印设备
     */
    public static boolean isPrinter(FieldConversionConfig fieldConversionConfig) {
        return "printer".equals(fieldConversionConfig.getCellValue());
    }

    /**
     * 检查内容是否为html
     *
     * @param content 内容
     * @return true html格式
     */
    public static boolean checkContentIsHtml(String content) {
        // Null or empty content is never treated as HTML.
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        // Any closing tag, "&nbsp;", "<br>" or the escaped "&lt;br>" counts as HTML; a bare "<" as
        // in "a < b" does not.
        return (content.contains("</") && content.contains("<"))
                || (content.contains("&nbsp;")) || content.contains("<br>") || content.contains("&lt;br>");
    }

    /**
     * Reads the placeholder's value from param, with "" when the key is absent. For
     * {"componentKey": a text component key, "content": "A-01"} it returns "A-01". A non-JSON
     * value, a missing componentKey, an unsupported key or a missing content field gives "".
     */
    public static String getQrCodeFiledDataContent(Map<String, String> param, String placeholder) {
        String data = param.getOrDefault(placeholder, "");
        if (JsonUtil.isJsonObj(data) && PrintUtil.isNotEmpty(data)) {
            JSONObject dataJson = JSONObject.parseObject(data);
            String content = "";
            if (ObjectUtil.isNull(dataJson) || !dataJson.containsKey("componentKey")) {
                return "";
            }
            String componentKey = dataJson.getString("componentKey");
            // Content is read only when the key is non-empty, is one of the number, text or
            // serial-number components that isComponentSupportFieldQRCode accepts, and a content
            // field exists.
            if (PrintUtil.isNotEmpty(componentKey)
                    && isComponentSupportFieldQRCode(componentKey)
                    && dataJson.containsKey("content")) {
                content = dataJson.getString("content");
            }
            return content;

        }
        return "";
    }
}
