// Stand-in for the maker's registry-centre SDK: keeps the offline service routes in a properties file (setting registrycenter.dir, default the monitor root) instead of a registry server.
package com.zalmevel.framework.registrycenter.sdk.client;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;

/**
 * A route is one instance address ip:port; the value recorded for an offline route is its metadata.
 */
public class RegistryCenterClient {

    private static final String ROUTES_FILE = "registrycenter-offline-routes.properties";

    private RegistryCenterClient() {
    }

    public static synchronized void serviceRouteOffline(Instance instance) throws IOException {
        Properties routes = load();
        routes.setProperty(key(instance), instance.getMetadata().toString());
        try (Writer writer = Files.newBufferedWriter(file().toPath(), StandardCharsets.UTF_8)) {
            routes.store(writer, "offline service routes");
        }
    }

    public static synchronized Boolean isServiceRouteOnline(Instance instance) throws IOException {
        return !load().containsKey(key(instance));
    }

    private static String key(Instance instance) {
        return instance.getIp() + ":" + instance.getPort();
    }

    private static File file() {
        return new File(System.getProperty("registrycenter.dir", RuntimeUtil.E_MONITOR_ROOT_PATH), ROUTES_FILE);
    }

    private static Properties load() throws IOException {
        Properties routes = new Properties();
        File file = file();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                routes.load(reader);
            }
        }
        return routes;
    }
}
