package weaver.monitor.rule.common.entity.warn;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条告警（表 warning_message）：level 为告警级别，inWhiteList 为 1 时已加入白名单；
 * serverName 取自告警所属服务，contacts、solution 为页面上展示的联系人与处理建议，不在表中。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("warning_message")
public class WarningMessage {
    private String id;
    private String ip;
    private String title;
    private String msgType;
    private String serverId;
    private Date time;
    private Integer level;
    private Integer inWhiteList;
    private String warnWay;
    private String stackTrace;
    @TableField(exist = false)
    private String serverName;
    @TableField(exist = false)
    private String contacts;
    @TableField(exist = false)
    private String solution;
}
