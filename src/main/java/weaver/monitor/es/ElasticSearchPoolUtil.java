package weaver.monitor.es;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

/**
 * ELK 日志检索所用的 Elasticsearch 客户端池。地址与鉴权由 init 给出（ELK 的 elasticsearch 服务可用后设置）；
 * 查询时 getClient 借出一个客户端，用完 returnClient 归还。
 */
public class ElasticSearchPoolUtil {

    private static final Logger logger = Logger.getLogger(ElasticSearchPoolUtil.class);

    private static GenericObjectPool<RestHighLevelClient> pool;

    private static String poolKey;

    private ElasticSearchPoolUtil() {
    }

    /**
     * 以给定的地址和鉴权建池；与当前池相同时不重建，否则关闭旧池。用户名为空时不带鉴权。
     */
    public static synchronized void init(String ip, int port, String userName, String password) {
        String key = ip + ":" + port + ":" + userName + ":" + password;
        if (pool != null && Objects.equals(poolKey, key)) {
            return;
        }
        GenericObjectPoolConfig<RestHighLevelClient> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(10);
        config.setMaxIdle(5);
        config.setMinIdle(0);
        config.setMaxWaitMillis(10000);
        GenericObjectPool<RestHighLevelClient> old = pool;
        pool = new GenericObjectPool<>(new ClientFactory(ip, port, userName, password), config);
        poolKey = key;
        if (old != null) {
            old.close();
        }
        logger.info("es连接池初始化：{}:{}", ip, port);
    }

    public static RestHighLevelClient getClient() throws Exception {
        GenericObjectPool<RestHighLevelClient> current;
        synchronized (ElasticSearchPoolUtil.class) {
            current = pool;
        }
        if (current == null) {
            throw new IllegalStateException("es连接池未初始化，请检查ELK-Elasticsearch状态");
        }
        return current.borrowObject();
    }

    /**
     * 归还客户端；null（借出失败）不做处理。池已重建时，旧池的客户端直接关闭。
     */
    public static void returnClient(RestHighLevelClient client) {
        if (client == null) {
            return;
        }
        synchronized (ElasticSearchPoolUtil.class) {
            try {
                if (pool != null && !pool.isClosed()) {
                    pool.returnObject(client);
                    return;
                }
            } catch (IllegalStateException e) {
                // 不属于当前池的客户端
            }
        }
        try {
            client.close();
        } catch (Exception e) {
            logger.error("es客户端关闭失败", e);
        }
    }

    private static class ClientFactory extends BasePooledObjectFactory<RestHighLevelClient> {
        private final String ip;
        private final int port;
        private final String userName;
        private final String password;

        ClientFactory(String ip, int port, String userName, String password) {
            this.ip = ip;
            this.port = port;
            this.userName = userName;
            this.password = password;
        }

        @Override
        public RestHighLevelClient create() {
            RestClientBuilder builder = RestClient.builder(new HttpHost(ip, port, "http"));
            if (StringUtils.isNotBlank(userName)) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
                builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
            }
            return new RestHighLevelClient(builder);
        }

        @Override
        public PooledObject<RestHighLevelClient> wrap(RestHighLevelClient client) {
            return new DefaultPooledObject<>(client);
        }

        @Override
        public void destroyObject(PooledObject<RestHighLevelClient> p) throws Exception {
            p.getObject().close();
        }
    }
}
