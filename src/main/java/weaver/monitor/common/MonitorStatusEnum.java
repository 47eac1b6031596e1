package weaver.monitor.common;

/**
 * 代理状态（monitoragent.monitorstatus）：1 正常，0 失联（进程在但连不上），3 未启动，2 异常（无法检查）。
 */
public enum MonitorStatusEnum {
    OUT_CONTACT(0),
    NORML(1),
    ERROR(2),
    NOT_START(3);

    private final Integer type;

    MonitorStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
