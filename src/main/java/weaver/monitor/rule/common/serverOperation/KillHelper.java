package weaver.monitor.rule.common.serverOperation;

/**
 * 服务器操作中的结束进程处理（ServerOperationRule 持有）
 */
public class KillHelper {

    private KillHelper() {
    }

    private static class KillHelperHolder {
        private static final KillHelper HOLDER = new KillHelper();
    }

    public static KillHelper getInstance() {
        return KillHelperHolder.HOLDER;
    }
}
