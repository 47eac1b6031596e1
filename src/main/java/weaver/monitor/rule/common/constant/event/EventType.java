package weaver.monitor.rule.common.constant.event;

/**
 * 服务事件类型（event_server.event_type）
 */
public class EventType {
    /**
     * 启动、停止服务
     */
    public static final String START_AND_STOP = "START_AND_STOP";

    private EventType() {
    }
}
