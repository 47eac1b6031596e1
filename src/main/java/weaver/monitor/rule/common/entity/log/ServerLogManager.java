package weaver.monitor.rule.common.entity.log;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志清理设置（表 server_manager_log）。clearTime 为清理时间 HH:mm，checkCycle 为检查周期，
 * clearTimeRange 为清理的时间范围，如 10h、30d
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_manager_log")
public class ServerLogManager {
    @TableId(type = IdType.INPUT)
    private String id;
    private String serverId;
    private String serverName;
    private String serverType;
    private String machineId;
    private String machineName;
    private String ip;
    private String logName;
    private String logPath;
    private String fileName;
    private String clearTime;
    private String checkCycle;
    private String clearTimeRange;
    private Date nextClearTime;
    private String bakField;
    private Integer enable;
    private Date createTime;
    private Date modifyTime;
}
