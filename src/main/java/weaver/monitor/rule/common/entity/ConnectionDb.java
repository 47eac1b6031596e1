package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 数据库连接信息（表 connection_db）
 */
@Data
public class ConnectionDb {
    private String ip;
    private Integer port;
    private String url;
    private String driver;
    private String dbInstance;
    private String account;
    private String password;
    private String dbType;
    private String enable;
}
