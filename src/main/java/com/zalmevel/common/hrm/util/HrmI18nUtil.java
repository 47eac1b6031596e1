/*
 * Returns the given employee id-to-name map itself, unchanged and without using tenantKey; the
 * class cannot be instantiated.
 */
package com.zalmevel.common.hrm.util;

import java.util.Map;

/**
 * 人员国际化工具类
 */
public class HrmI18nUtil {
    
    private HrmI18nUtil() {
        // 私有构造函数
    }
    
    /**
     * 批量转换员工ID为多语言名称
     */
    public static Map<Long, String> batchCovertEmployee(Map<Long, String> employeeIdNameMap, String tenantKey) {
        // 默认返回原始数据
        return employeeIdNameMap;
    }
}
