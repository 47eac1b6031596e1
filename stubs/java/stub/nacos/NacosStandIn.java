// Stand-in for the config centre (Nacos) server: answers the calls the platform makes on its HTTP API, keeping each configuration in a file.
package stub.nacos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A configuration is the file {@code <dir>/<tenant>/<group>/<dataId>} (tenant "public" when empty,
 * group "DEFAULT_GROUP" when empty). Endpoints:
 * <ul>
 * <li>GET /nacos/v1/cs/configs?dataId&amp;group&amp;tenant: the content, or 404.</li>
 * <li>GET /nacos/v1/cs/configs?search=accurate|blur&amp;dataId&amp;group&amp;tenant&amp;pageNo&amp;pageSize:
 * {"totalCount","pageNumber","pagesAvailable","pageItems":[{"dataId","group","tenant","content"}]};
 * an empty dataId or group matches all, accurate compares whole names, blur looks for the name
 * (without '*') inside them.</li>
 * <li>POST /nacos/v1/cs/configs (form dataId, group, tenant, content): writes the file, answers "true".</li>
 * <li>DELETE /nacos/v1/cs/configs?dataId&amp;group&amp;tenant: removes the file, answers "true".</li>
 * <li>GET /nacos/v1/console/health/readiness and /liveness: "OK".</li>
 * </ul>
 * The username and password parameters are accepted and not checked. Start:
 * {@code java stubs/java/stub/nacos/NacosStandIn.java <port> <dir>} or, in a test,
 * {@code NacosStandIn.start(0, dir)} (all addresses of this machine; 0 = a free port, {@code getAddress().getPort()} tells which).
 */
public class NacosStandIn {

    private static final String CONFIGS = "/nacos/v1/cs/configs";

    private final File dir;

    private NacosStandIn(File dir) {
        this.dir = dir;
    }

    public static HttpServer start(int port, File dir) throws IOException {
        NacosStandIn standIn = new NacosStandIn(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "nacos-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        File dir = new File(args.length > 1 ? args[1] : "nacos-data");
        HttpServer server = start(port, dir);
        System.out.println("Nacos stand-in on port " + server.getAddress().getPort() + ", configs in " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (path.equals("/nacos/v1/console/health/readiness") || path.equals("/nacos/v1/console/health/liveness")) {
                send(exchange, 200, "text/plain", "OK");
            } else if (!path.equals(CONFIGS)) {
                send(exchange, 404, "text/plain", "not found: " + path);
            } else if ("POST".equals(method)) {
                params.putAll(parse(body));
                publish(exchange, params);
            } else if ("DELETE".equals(method)) {
                File file = file(params);
                Files.deleteIfExists(file.toPath());
                send(exchange, 200, "text/plain", "true");
            } else if (params.containsKey("search")) {
                send(exchange, 200, "application/json", list(params));
            } else {
                File file = file(params);
                if (file.isFile()) {
                    send(exchange, 200, "text/plain", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", "config data not exist");
                }
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private void publish(HttpExchange exchange, Map<String, String> params) throws IOException {
        String content = params.get("content");
        if (content == null) {
            throw new IllegalArgumentException("content is required");
        }
        File file = file(params);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "text/plain", "true");
    }

    private String list(Map<String, String> params) throws IOException {
        boolean blur = "blur".equals(params.get("search"));
        String dataId = params.getOrDefault("dataId", "").replace("*", "");
        String group = params.getOrDefault("group", "").replace("*", "");
        String tenant = tenant(params);
        List<String[]> items = new ArrayList<>();
        File[] groups = new File(dir, tenant).listFiles(File::isDirectory);
        if (groups != null) {
            Arrays.sort(groups);
            for (File groupDir : groups) {
                File[] files = groupDir.listFiles(File::isFile);
                if (files == null || !matches(groupDir.getName(), group, blur)) {
                    continue;
                }
                Arrays.sort(files);
                for (File file : files) {
                    if (matches(file.getName(), dataId, blur)) {
                        items.add(new String[] {file.getName(), groupDir.getName(),
                                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)});
                    }
                }
            }
        }
        int pageNo = Math.max(1, number(params.get("pageNo"), 1));
        int pageSize = Math.max(1, number(params.get("pageSize"), 10));
        StringBuilder json = new StringBuilder("{\"totalCount\":").append(items.size())
                .append(",\"pageNumber\":").append(pageNo)
                .append(",\"pagesAvailable\":").append((items.size() + pageSize - 1) / pageSize)
                .append(",\"pageItems\":[");
        for (int i = (pageNo - 1) * pageSize; i < Math.min(items.size(), pageNo * pageSize); i++) {
            String[] item = items.get(i);
            if (json.charAt(json.length() - 1) != '[') {
                json.append(',');
            }
            json.append("{\"dataId\":").append(quote(item[0])).append(",\"group\":").append(quote(item[1]))
                    .append(",\"tenant\":").append(quote(params.getOrDefault("tenant", "")))
                    .append(",\"content\":").append(quote(item[2])).append('}');
        }
        return json.append("]}").toString();
    }

    private static boolean matches(String name, String wanted, boolean blur) {
        return wanted.isEmpty() || (blur ? name.contains(wanted) : name.equals(wanted));
    }

    private File file(Map<String, String> params) {
        String dataId = params.get("dataId");
        if (dataId == null || dataId.isEmpty()) {
            throw new IllegalArgumentException("dataId is required");
        }
        String group = params.getOrDefault("group", "");
        return new File(new File(new File(dir, tenant(params)), name(group.isEmpty() ? "DEFAULT_GROUP" : group)), name(dataId));
    }

    private static String tenant(Map<String, String> params) {
        String tenant = params.getOrDefault("tenant", "");
        return name(tenant.isEmpty() ? "public" : tenant);
    }

    /**
     * A name becomes one file name: no separators, not "." or "..".
     */
    private static String name(String name) {
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("invalid name: " + name);
        }
        return name;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
