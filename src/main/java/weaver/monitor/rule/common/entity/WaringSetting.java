package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 服务告警设置（表 server_waring_setting），openStatus 为告警开关。
 */
@Data
@TableName("server_waring_setting")
public class WaringSetting {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Boolean openStatus;
    private Integer runtime;
    private Integer runtimeNum;
    private Boolean autoRestart;
    private Integer mixNode;
    private Integer waringTime;
}
