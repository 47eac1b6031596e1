package weaver.monitor.rule.common.elk.entity;

import lombok.Data;

/**
 * 日志检索的一条结果：服务名、所在服务器 IP 与日志内容。
 */
@Data
public class LogResultEntity {
    private String appName;
    private String ip;
    private String content;
}
