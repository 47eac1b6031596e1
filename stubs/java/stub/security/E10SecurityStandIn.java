// Stand-in for the E10 security service (weaver-security-framework-service): its licence endpoints are a licence server and always refuse; health and request statistics answer as a plain service.
package stub.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Endpoints (GET or POST, any parameters):
 * <ul>
 * <li>/sapi/bs/license/... (uploadLicense, reloadLicense, updateVersion, updateDevOpsUrl,
 * checkAuthFile, getLicenseCode, getLicenseInfo, ...): HTTP 200 with
 * {"result":false,"confirm":false,"msg":...,"message":...}: no licence is accepted, confirmed or
 * reported.</li>
 * <li>/remote/health.jsp, /remote/emonitor/health, /actuator/health, /sapi/framework/health: 200 "ok".</li>
 * <li>/sapi/framework/stats/service/request: {"status":"finish","count":n}, n being the requests
 * this stand-in is serving besides that one.</li>
 * <li>anything else: 404.</li>
 * </ul>
 * Start: {@code java stubs/java/stub/security/E10SecurityStandIn.java <port>} or, in a test,
 * {@code E10SecurityStandIn.start(0)} (all addresses of this machine; 0 = a free port, {@code getAddress().getPort()} tells which).
 */
public class E10SecurityStandIn {

    public static final String REFUSAL = "许可证服务拒绝：没有有效的许可证";

    private static final String LICENSE_PATH = "/sapi/bs/license/";

    private E10SecurityStandIn() {
    }

    public static HttpServer start(int port) throws IOException {
        return start("0.0.0.0", port);
    }

    /**
     * On the given address of this machine, e.g. the master's own IP, which the platform calls for a service on the master.
     */
    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        AtomicInteger serving = new AtomicInteger();
        server.createContext("/", exchange -> handle(exchange, serving));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "e10-security-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("E10 security stand-in on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, AtomicInteger serving) throws IOException {
        serving.incrementAndGet();
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(LICENSE_PATH)) {
                send(exchange, 200, "application/json", "{\"result\":false,\"confirm\":false,\"msg\":\"" + REFUSAL
                        + "\",\"message\":\"" + REFUSAL + "\"}");
            } else if (path.equals("/remote/health.jsp") || path.equals("/remote/emonitor/health")
                    || path.equals("/actuator/health") || path.equals("/sapi/framework/health")) {
                send(exchange, 200, "text/plain", "ok");
            } else if (path.equals("/sapi/framework/stats/service/request")) {
                int others = serving.get() - 1;
                send(exchange, 200, "application/json", "{\"status\":\"" + (others == 0 ? "finish" : "running")
                        + "\",\"count\":" + others + "}");
            } else {
                send(exchange, 404, "text/plain", "not found: " + path);
            }
        } finally {
            serving.decrementAndGet();
        }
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
