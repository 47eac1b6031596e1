package weaver.monitor.util;

import weaver.monitor.common.SystemSetting;

/**
 * 新容器化部署：运维平台本身以容器程序启动（设置 dockerEnv=1），服务、代理以 k8s 的 pod 运行，
 * 由平台通过 kubectl 管理。镜像制作用的容器部署判断见 weaver.monitor.rule.common.util.ContainerUtil。
 */
public class ContainerUtil {

    public static boolean isNewContainerDeploy() {
        return "1".equals(SystemSetting.getProperty("dockerEnv"));
    }
}
