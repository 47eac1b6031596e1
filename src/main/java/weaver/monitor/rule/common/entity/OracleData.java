package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Oracle 监控的一次采集（表 oracle_data）：闪回恢复区用量、连接数、会话数和 v$sysstat 中的系统统计值。
 */
@Data
@TableName("oracle_data")
public class OracleData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String oracleName;
    private String quota;
    private String used;
    private String usedPercent;
    private String reclatmable;
    private String connNum;
    private String sesscount;
    private String logonsCumulative;
    private String dbBlockGets;
    private String physicalReads;
    private String physicalWrites;
    private String executeCount;
    private String userCommits;
    private String redoSize;
    private String parseCountHard;
    private Date createTime;
    private Date updateTime;
}
