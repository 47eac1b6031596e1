package weaver.monitor.k8s;

import weaver.monitor.k8s.kubectl.KubectlTools;

/**
 * 容器化部署环境下操作 k8s 的入口：K8S_COMMON_TOOLS 管理 pod 与工作负载，K8S_FILE_TOOLS 读写 pod 内的文件。
 */
public class K8s {
    public static final KubectlTools K8S_COMMON_TOOLS = new KubectlTools();
    public static final KubectlTools K8S_FILE_TOOLS = K8S_COMMON_TOOLS;
}
