/*
 * Chooses the montage string for a template type, and only word templates can get a non-empty one.
 */
package com.zalmevel.print.core.util;

import com.zalmevel.teams.print.domain.template.TemplateTypeEnum;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 转化工具类
 */
public class FieldConversionConfigUtil implements Serializable {
    private static final long serialVersionUID = -442691197219241020L;

    /**
     * A null type throws IllegalArgumentException. For word, a null or "" montage gives ",",
     * "empty" gives "", and a value such as ";" is returned as is; every other type gives ""
     * whatever the montage.
     */
    public static String findMontage(String montage, TemplateTypeEnum type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        String montageStr;
        if (TemplateTypeEnum.word.equals(type)) {
            if (StringUtils.isEmpty(montage)) {
                montageStr = ",";
            } else if ("empty".equals(montage)) {
                montageStr = "";
            } else {
                montageStr = montage;
            }
        } else {
            montageStr = "";
        }
        return montageStr;
    }
}
