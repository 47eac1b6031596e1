package weaver.monitor.rule.common.elk;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.es.ElasticSearchPoolUtil;

/**
 * Elasticsearch 7.10 for the tests: one node in this JVM (the server jar the client depends on, with the netty4 HTTP
 * transport and painless from Maven Central), data under target/es-node. The platform's client pool is pointed at it.
 */
final class EsNode {
    private static int port;

    private EsNode() {
    }

    static synchronized int start() throws Exception {
        if (port == 0) {
            // Elasticsearch 7.10 asserts a cgroup v1 layout that this machine does not have
            EsNode.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
            // its index loggers need log4j's own contexts; the application's logging goes through slf4j
            LogManager.setFactory(new Log4jContextFactory());
            File home = new File(new File(RuntimeUtil.getMonitorPath()).getParentFile(), "es-node");
            Settings settings = Settings.builder().put("path.home", home.getPath()).put("cluster.name", "d-es").put("node.name", "d-es")
                    .put("discovery.type", "single-node").put("network.host", "127.0.0.1").put("http.port", "19200-19299")
                    .put("transport.port", "19300-19399").put("http.type", "netty4").put("transport.type", "netty4").build();
            Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "d-es"),
                    List.of(Netty4Plugin.class, PainlessPlugin.class), true) {
            };
            node.start();
            port = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
        }
        ElasticSearchPoolUtil.init("127.0.0.1", port, "", "");
        return port;
    }
}
