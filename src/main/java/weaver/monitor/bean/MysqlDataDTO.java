package weaver.monitor.bean;

import java.util.Date;

import lombok.Data;

/**
 * MySQL 巡检的一条采集结果：主从同步状态（SHOW SLAVE STATUS）、binlog 设置，
 * 或 information_schema.processlist 中一条正在执行的 SQL。
 */
@Data
public class MysqlDataDTO {
    private String slaveIORunning;
    private String slaveSQLRunning;
    private String secondsBehindMaster;
    private String logBin;

    private String id;
    private String user;
    private String host;
    private String db;
    private String command;
    private String time;
    private String state;
    private String info;
    private Date createTime;
}
