package weaver.monitor.rule.common.warn.entity;

/**
 * 一次告警检查得到的原始结论：warn 为 true 时需要告警
 */
public class WarnRawDataList {

    private final boolean warn;

    private WarnRawDataList(boolean warn) {
        this.warn = warn;
    }

    public static WarnRawDataList newWarnRawDataList(boolean warn) {
        return new WarnRawDataList(warn);
    }

    public boolean isWarn() {
        return warn;
    }
}
