package weaver.monitor.rule.common.entity;

import java.util.Date;
import java.util.Map;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台版本记录（表 monitor_version_logs），memo 为版本说明
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_version_logs")
public class MonitorVersionLogs {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String monitorType;
    private String version;
    private Date createTime;
    private Date updateTime;
    private String memo;
    /** memo 解析后的内容，只用于页面展示 */
    @TableField(exist = false)
    private Map<String, Object> memoMap;
    @TableField(exist = false)
    private Integer versionType;
}
