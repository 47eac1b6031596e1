package weaver.monitor.common;

/**
 * 取服务信息管理器时的操作类型：UPGRADE（升级）在新容器化部署下取容器的管理器，其余为 OTHER。
 */
public enum ActionType {
    UPGRADE,
    OTHER
}
