package weaver.monitor.cache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.vo.container.ServerDeployVO;

/**
 * 服务状态变化的消息队列，各自由一个消费线程取出后通过 WebSocket 推送给页面。
 */
public class ServerActionCache {
    /**
     * 服务（E10 微服务与周边服务）状态
     */
    public static final BlockingQueue<ServerInfo> e10_msgQueue = new LinkedBlockingQueue<>();
    /**
     * 数据库服务状态
     */
    public static final BlockingQueue<DatabaseServerInfo> db_msgQueue = new LinkedBlockingQueue<>();
    /**
     * 容器部署清单状态
     */
    public static final BlockingQueue<ServerDeployVO> container_e10_msgQueue = new LinkedBlockingQueue<>();
}
