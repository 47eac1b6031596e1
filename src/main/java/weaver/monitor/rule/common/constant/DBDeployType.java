package weaver.monitor.rule.common.constant;

/**
 * 数据库服务的部署方式（server_info_database.deploy_type）。
 */
public enum DBDeployType {
    /** docker 容器中的 mysql */
    docker
}
