package weaver.monitor.rule.common.base.scan.manager;

/**
 * 新容器化部署下升级（ActionType.UPGRADE）所用的服务信息管理器，由 ServerInfoManager.getInstance 交出。
 * 容器环境的触发器在父类构造时按部署方式创建。
 */
public class ServerInfoContainerManager extends ServerInfoManager {

    private ServerInfoContainerManager() {
    }

    private static class ServerInfoContainerManagerHolder {
        private static final ServerInfoContainerManager INSTANCE = new ServerInfoContainerManager();
    }

    public static ServerInfoContainerManager getInstance() {
        return ServerInfoContainerManagerHolder.INSTANCE;
    }
}
