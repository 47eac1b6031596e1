package weaver.monitor.rule.common.env;

import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * 部署环境的判断。
 */
public class EnvHelper {

    /**
     * 周边服务是否容器化部署（安装配置 aroundContainer=1）
     */
    public static boolean isAroundContainer() {
        return ServiceUtil.isAroundServerContainerEnv();
    }

    /**
     * 微服务与周边服务是否都容器化部署
     */
    public static boolean isAllContainer() {
        return ServiceUtil.isContainer() && isAroundContainer();
    }
}
