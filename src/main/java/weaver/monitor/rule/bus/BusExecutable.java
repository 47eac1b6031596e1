package weaver.monitor.rule.bus;

import java.util.Map;

/**
 * 业务规则：启动、停止、重启应用服务及自定义动作。
 */
public interface BusExecutable {
    void startResin(Map<String, Object> param) throws Exception;

    void stopResin(Map<String, Object> param) throws Exception;

    void restartResin(Map<String, Object> param) throws Exception;

    Object custom(Map<String, Object> param) throws Exception;
}
