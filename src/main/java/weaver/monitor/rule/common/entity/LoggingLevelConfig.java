package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 推送到配置中心的日志级别（表 logging_level_config）：dataId 配置文件中的 configKey（logging.level.类路径）
 * 设为 configValue，time 为到期时间；lastTime 为页面显示的剩余天数，不入库。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("logging_level_config")
public class LoggingLevelConfig {
    @TableId(type = IdType.AUTO)
    private String id;
    private String dataId;
    private String configKey;
    private String configValue;
    private Date time;
    private Date createTime;
    private Date updateTime;
    @TableField(exist = false)
    private String lastTime;
}
