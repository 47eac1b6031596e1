package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 平台操作记录（表 monitor_log）：type 为记录类别，taskId 为所属任务，memo 为说明，message 为内容。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_log")
public class MonitorLog {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String type;
    private String taskId;
    private String memo;
    private String message;
    private Integer status;
    private Date createTime;
}
