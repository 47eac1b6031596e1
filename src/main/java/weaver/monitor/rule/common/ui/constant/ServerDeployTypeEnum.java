package weaver.monitor.rule.common.ui.constant;

/**
 * 服务的部署方式
 */
public enum ServerDeployTypeEnum {
    NORMAL("normal"),
    DOCKER("docker"),
    K8S("k8s");

    private final String deployType;

    ServerDeployTypeEnum(String deployType) {
        this.deployType = deployType;
    }

    public String getDeployType() {
        return deployType;
    }
}
