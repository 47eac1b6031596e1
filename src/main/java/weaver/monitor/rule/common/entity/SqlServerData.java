package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * SQL Server 监控的一行（表 sqlserver_data）：各库会话数、一条正在执行的请求，或一个数据库文件的大小。
 */
@Data
@TableName("sqlserver_data")
public class SqlServerData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String sessionId;
    private String status;
    private String waitType;
    private String lastwaittype;
    private String text;
    private String programName;
    private String hostName;
    private String name;
    private String sqlserverName;
    private String tableName;
    private String sessionCount;
    private String dbFileName;
    private String dbFileNameSize;
    private Date createTime;
    private Date updateTime;
}
