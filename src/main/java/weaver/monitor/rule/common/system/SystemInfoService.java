package weaver.monitor.rule.common.system;

import weaver.monitor.rule.common.entity.SystemInfo;

/**
 * 运维平台所在机器的系统信息
 */
public class SystemInfoService {

    /**
     * cpu 为本机处理器核数
     */
    public SystemInfo getSystemInfo() {
        return SystemInfo.builder().cpu(String.valueOf(Runtime.getRuntime().availableProcessors())).build();
    }
}
