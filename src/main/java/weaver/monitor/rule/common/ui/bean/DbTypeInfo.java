package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 一种支持的数据库类型（由 DBTypeEnum 生成，存于 dbTypeInfo.json）
 */
@Data
public class DbTypeInfo {

    private String dbType;

    private String orgindbType;

    private String dbName;

    private String showName;

    private String driver;

    private String scriptbreak;

    private String url;

    private String columStart;

    private String validationQuery;
}
