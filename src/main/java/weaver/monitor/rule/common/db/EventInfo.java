package weaver.monitor.rule.common.db;

import java.util.Date;

import lombok.Data;

/**
 * 规则产生的事件，字段同表 EVENT_INFO
 */
@Data
public class EventInfo {
    private Date infoTime;
    private String clusterId;
    private String version;
    private String eventName;
    private Integer result;
    private Integer eventType;
    private String eventDesc;
    private String signature;
    private Integer problemGroup;
    private String eventFilePath;
    private String ip;
    private String servername;
}
