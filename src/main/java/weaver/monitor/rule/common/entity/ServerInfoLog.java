package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 服务的线程堆栈采集设置（表 server_info_log），time 为采集间隔；deleted、is_open、is_master_monitor 为查询条件
 */
@Data
@TableName("server_info_log")
public class ServerInfoLog {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String serverId;
    @TableField("log_time")
    private Integer time;
}
