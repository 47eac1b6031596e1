package weaver.monitor.rule.common.constant.container;

/**
 * 部署清单中一个服务在页面上可做的操作。
 */
public enum DeploymentOperation {
    /** 启动 */
    START,
    /** 停止 */
    STOP,
    /** 下载日志 */
    LOG_DOWNLOAD,
    /** 查看详情 */
    DETAIL
}
