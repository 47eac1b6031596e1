/*
 * Label lookups that resolve no stored text: each overload returns its key, or the default value
 * when one is given and is not null.
 */
package com.zalmevel.common.i18n.label;

/**
 * 系统环境类
 */
public class SystemEnv {
    
    private SystemEnv() {
        // 私有构造函数
    }
    
    public static String getHtmlLabelName(String key) {
        return key;
    }
    
    public static String getHtmlLabelName(String key, String defaultValue) {
        return defaultValue != null ? defaultValue : key;
    }
    
    public static String getHtmlLabelName(long labelid, String desc) {
        return desc != null ? desc : desc;
    }
    
    /**
     * param1 and param2 are not inserted into the result; the key comes back as given.
     */
    public static String getHtmlLabelName(String key, String param1, String param2) {
        return key;
    }
    
    public static String getLabelName(String key) {
        return key;
    }
    
    public static String getLabelName(String key, String defaultValue) {
        return defaultValue != null ? defaultValue : key;
    }
}
