package weaver.monitor.rule.common.serverOperation;

/**
 * 服务器操作中的进程号处理（ServerOperationRule 持有）
 */
public class PidHelper {

    private PidHelper() {
    }

    private static class PidHelperHolder {
        private static final PidHelper HOLDER = new PidHelper();
    }

    public static PidHelper getInstance() {
        return PidHelperHolder.HOLDER;
    }
}
