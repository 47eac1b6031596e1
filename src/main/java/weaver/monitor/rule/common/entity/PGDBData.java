package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * PostgreSQL 监控的一行（表 pg_data）：每分钟的指标（累计值换算为每秒值），或一条活跃慢 SQL、活跃高频 SQL。
 */
@Data
@TableName("pg_data")
public class PGDBData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String dbName;
    @TableField("stats_begintime")
    private Date statsBeginTime;
    private Date nowDatetime;
    private String databaseName;
    private String currentConnects;
    private String connectAcitve;
    private String connectIdle;
    private String connectIdleInTrans;
    private String readSizeMb;
    private String comCommit;
    private String comRollback;
    private String selectReturn;
    private String selectFetch;
    private String comInsert;
    private String comUpdate;
    private String comDelete;
    private String tempFiles;
    private String tempMb;
    private String deadlocks;
    private String blockedCnt;
    private String sqlTime;
    private String queryStart;
    private String username;
    private String state;
    private String clientType;
    private String clientAddr;
    private String querySql;
    private String query;
    private String cnt;
    private Date createTime;
    private Date updateTime;
}
