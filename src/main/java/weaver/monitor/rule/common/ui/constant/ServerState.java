package weaver.monitor.rule.common.ui.constant;

/**
 * 服务在页面上显示的状态，由 server_info 的 server_status 与代理、告警情况得出：
 * -1 默认，1 已停止，2 停止中，3 启动中，4 检测中，6 运行中（最近 5 分钟有告警时为告警），5 异常；代理失联时为失联。
 */
public enum ServerState {

    STATUS_DEFAULT("default"),
    STATUS_LOST("lost"),
    RUNNING_STOP("stop"),
    RUNNING_STOPPING("stopping"),
    RUNNING_STARTING("starting"),
    RUNNING_CHECKING("checking"),
    RUNNING_START("running"),
    WARNING_WARN("warning"),
    WARNING_DOWN("down");

    private final String status;

    ServerState(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
