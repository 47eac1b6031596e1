package weaver.monitor.rule.common.constant;

/**
 * 服务、机器的部署方式，即 is_container_deploy 列的取值。
 */
public enum ContainerType {
    /** 普通部署（虚拟机或物理机上的进程） */
    DEPLOY_NORMAL(0),
    /** k8s 中的 pod */
    DEPLOY_K8S(1),
    /** docker 容器 */
    DEPLOY_DOCKER(2);

    private final Integer containerType;

    ContainerType(Integer containerType) {
        this.containerType = containerType;
    }

    public Integer getContainerType() {
        return containerType;
    }
}
