package weaver.monitor.config;

import weaver.monitor.common.RuntimeUtil;

/**
 * 远程安装（ansible、代理安装包）所用的目录：运维平台根目录。
 */
public class AnsibleConfig {
    public static final String E_MONITOR_ROOT_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH;
}
