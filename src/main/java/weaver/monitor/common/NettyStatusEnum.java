package weaver.monitor.common;

/**
 * 代理与主程序的连接状态（monitoragent.monitorstatus）：1 表示已连接。
 */
public enum NettyStatusEnum {
    NORML(1);

    private final Integer type;

    NettyStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
