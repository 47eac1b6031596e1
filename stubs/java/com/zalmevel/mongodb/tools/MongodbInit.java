// Stand-in for the maker's MongoDB tools library: tests a MongoDB connection through the MongoDB Java driver.
package com.zalmevel.mongodb.tools;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Connection settings come as a map: username, password, database, and either addrs
 * (host:port[,host:port...], a replica set) or host and port; urlParam is appended as the query.
 */
public class MongodbInit {

    /**
     * true when the database answers a ping with these settings; a refused account, an unreachable
     * server or a bad setting throws.
     */
    public boolean testMongoConnection(Map<String, String> params) {
        String username = params.get("username");
        String password = params.get("password");
        String database = params.get("database");
        String addrs = params.get("addrs");
        String urlParam = params.get("urlParam");
        String hosts = addrs != null && !addrs.trim().isEmpty() ? addrs.trim() : params.get("host") + ":" + params.get("port");
        StringBuilder url = new StringBuilder("mongodb://");
        if (username != null && !username.isEmpty()) {
            url.append(URLEncoder.encode(username, StandardCharsets.UTF_8)).append(':')
                    .append(URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8)).append('@');
        }
        url.append(hosts).append('/').append(database == null ? "" : database);
        if (urlParam != null && !urlParam.trim().isEmpty()) {
            url.append('?').append(urlParam.trim());
        }
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(url.toString()))
                .applyToSocketSettings(builder -> builder.connectTimeout(10, TimeUnit.SECONDS))
                .applyToClusterSettings(builder -> builder.serverSelectionTimeout(10, TimeUnit.SECONDS))
                .build();
        try (MongoClient client = MongoClients.create(settings)) {
            Document ping = client.getDatabase(database == null || database.isEmpty() ? "admin" : database)
                    .runCommand(new Document("ping", 1));
            return ping.get("ok") != null && ((Number) ping.get("ok")).doubleValue() == 1.0;
        }
    }
}
