package weaver.monitor.rule.common.ui.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Opens MongoDB connections for the middleware checks.
 */
public class MongodbUtil {

    /**
     * A client that has answered a ping on dbName, or null when the server cannot be reached or
     * refuses the account. Without a user name the connection is made without credentials.
     */
    public static MongoClient getConn(String ip, String port, String userName, String password, String dbName) {
        String credentials = "";
        if (StringUtils.isNotBlank(userName)) {
            credentials = URLEncoder.encode(userName, StandardCharsets.UTF_8) + ":"
                    + URLEncoder.encode(StringUtils.defaultString(password), StandardCharsets.UTF_8) + "@";
        }
        MongoClient mongoClient = null;
        try {
            ConnectionString connectionString = new ConnectionString("mongodb://" + credentials + ip + ":" + port + "/" + StringUtils.defaultString(dbName));
            MongoClientSettings settings = MongoClientSettings.builder()
                    .applyConnectionString(connectionString)
                    .applyToSocketSettings(builder -> builder.connectTimeout(10, TimeUnit.SECONDS))
                    .applyToClusterSettings(builder -> builder.serverSelectionTimeout(10, TimeUnit.SECONDS))
                    .build();
            mongoClient = MongoClients.create(settings);
            // 创建客户端不会连接服务端，ping 才会连接并认证
            mongoClient.getDatabase(StringUtils.defaultIfBlank(dbName, "admin")).runCommand(new Document("ping", 1));
            return mongoClient;
        } catch (Exception e) {
            LogUtil.writeErrorLog("checkAround", "mongodb获取连接异常，原因：", e);
            if (mongoClient != null) {
                mongoClient.close();
            }
            return null;
        }
    }
}
