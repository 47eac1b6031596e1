package weaver.monitor.bean;

import lombok.Data;

/**
 * 页面提交的日志级别设置：配置文件 dataId 中的 key（logging.level.类路径）设为 configValue；id 为已有记录的 id，新增时为空。
 */
@Data
public class LoggingConfigVO {
    private String id;
    private String dataId;
    private String key;
    private String configValue;
}
