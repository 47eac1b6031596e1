package weaver.monitor.rule.common.entity.log;

import java.util.Date;
import java.util.UUID;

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

    /**
     * 自定义的日志目录（不属于某个服务）：serverType 标明来源，id 新生成
     */
    public ServerLogManager(String serverType, String machineId, String machineName, String ip, String logName,
                            String logPath, String fileName, String clearTime, String checkCycle, String clearTimeRange,
                            Date nextClearTime, Integer enable, Date createTime, Date modifyTime) {
        this(UUID.randomUUID().toString(), null, null, serverType, machineId, machineName, ip, logName, logPath, fileName,
                clearTime, checkCycle, clearTimeRange, nextClearTime, null, enable, createTime, modifyTime);
    }
}
