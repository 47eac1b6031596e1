package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 神通数据库监控的一行（表 st_data）：每分钟的指标（累计值换算为每秒值），或一条活跃慢 SQL、活跃高频 SQL。
 */
@Data
@TableName("st_data")
public class STDBData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String dbName;
    private String currentConnects;
    private String connectAcitve;
    private String connectIdle;
    private String netReceiveMb;
    private String netSendMb;
    private String blockedCnt;
    private String sqlTime;
    private String queryStart;
    private String username;
    private String state;
    private String clientType;
    private String clientAddr;
    private String querySql;
    private String querySql2;
    private String cnt;
    private Date createTime;
    private Date updateTime;
}
