package weaver.monitor.k8s;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 容器（k8s）操作工具的基类：pod、deployment、statefulset 的信息与按名称查找。具体的操作由子类完成（见 KubectlTools）。
 */
public abstract class BaseTools {

    /**
     * 控制 pod 的工作负载类型，名称即 k8s 的资源类型
     */
    public enum PodControl {
        deployment,
        statefulset
    }

    /**
     * pod 的阶段（phase）
     */
    public enum PodStatus {
        Pending,
        Running,
        Succeeded,
        Failed,
        Unknown
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PodInfo {
        private String name;
        /**
         * 就绪容器数/容器数，如 1/1
         */
        private String ready;
        private String ip;
        /**
         * 页面显示的状态（如 Running、CrashLoopBackOff、Terminating）
         */
        private String showStatus;
        /**
         * 显示状态是 pod 阶段时为该阶段，否则为 null
         */
        private PodStatus status;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DeploymentInfo {
        private String name;
        /**
         * 就绪数/期望数，如 2/3
         */
        private String ready;
        private Long upToDate;
        private String images;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StatefulsetsInfo {
        private String name;
        /**
         * 就绪数/期望数，如 2/3
         */
        private String ready;
        private String images;
    }

    public DeploymentInfo getDeploymentInfoByName(String name, List<DeploymentInfo> deploymentInfos) {
        return deploymentInfos.stream().filter(info -> info.getName().equals(name)).findFirst().orElse(null);
    }

    public StatefulsetsInfo getStatefulsetsInfoByName(String name, List<StatefulsetsInfo> statefulsetsInfos) {
        return statefulsetsInfos.stream().filter(info -> info.getName().equals(name)).findFirst().orElse(null);
    }

    protected static PodStatus parsePodStatus(String showStatus) {
        for (PodStatus podStatus : PodStatus.values()) {
            if (podStatus.name().equals(showStatus)) {
                return podStatus;
            }
        }
        return null;
    }
}
