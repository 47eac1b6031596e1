/*
 * Holds only static string constants for document templates. These are a default data-table name,
 * a key flagging sub-form fields, and keys for production-document detail totals, detail lists and
 * detail fields. It has no instance state.
 */
package com.zalmevel.print.bean.constant;

import java.io.Serializable;

public class DocumentTemplateConstant implements Serializable {

    private static final long serialVersionUID = -5891308794668217591L;
    /**
     * 数据表默认名称
     */
    public static final String DATA_TABLE_DEFAULT_NAME = "明细表";

    /**
     * 标识：是否表单明细
     */
    public static final String IS_SUB_FORM_FIELD = "isSubFormField";
    /**
     * 生产文档明细合计字段
     */
    public static final String PRODUCTION_DTB_TOTAL = "productionDtbTotal";
    /**
     * 生产文档明细列表字段
     */
    public static final String PRODUCTION_DTB_LIST = "productionDtbList";
    /**
     * 生产文档明细字段
     */
    public static final String PRODUCTION_DTB_FIELDS = "productionDtbFields";
}
