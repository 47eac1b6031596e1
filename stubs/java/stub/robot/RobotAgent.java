// Stand-in for the platform's agent program (e-monitor-robot: plugins -server, -e10, -upgrade): an HTTP server that carries out on its own machine the actions the monitor sends through HttpClient.
package stub.robot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.hutool.core.util.ZipUtil;

/**
 * The agent that the monitor reaches at {@code http://<ip>:<port>/robot/<service>/<action>} (see the comment of
 * {@code weaver.monitor.rule.common.connect.HttpClient}). Each action is carried out for real on this machine: commands
 * run as processes, files are read and written, services are found by their processes and ports.
 * <ul>
 * <li>Start: {@code java -cp <classpath> stub.robot.RobotAgent --host=127.0.0.2 --port=7071 --code=<code> --root=<dir>},
 * or {@link #start(String, int, String, String)} inside a test. {@code root} is this agent's install directory (the
 * machine's monitor_dir): {@code app/conf/robot.properties}, {@code app/package} (uploaded packages) and
 * {@code conf/robot-servers.json} (the services this agent knows) lie under it.</li>
 * <li>Check: the headers salt and sign must give sign = sha256hex(salt + code); otherwise the answer is
 * {"status":0,"message":"checkSalt error"}. The code comes from --code, else from weaver.monitor.robot.code in
 * app/conf/robot.properties, else is empty.</li>
 * <li>GET /robot/health, /robotHttpHealth.json: 200; /version.json: {"message":version}, the newest
 * {@code conf/version/<version>.txt} under root; /nettyMarkOff.json: 404 until the monitor sent NettyShutdown, then
 * {"nettyMarkOff":"1"}.</li>
 * <li>POST /cu/uploadFile/updateMasterAndAgentPackage.json (multipart, part "file"): stored in app/package.</li>
 * </ul>
 */
public class RobotAgent {

    static final String SPLIT = "##monitor-split##";

    final String host;
    final int port;
    final String code;
    final File root;
    final ServerPlugin serverPlugin;
    final E10Plugin e10Plugin;
    volatile boolean nettyMarkOff;
    /** commands this agent ran, newest first (getRealTimeCmdLogs) */
    final LinkedList<Map<String, Object>> commandLog = new LinkedList<>();
    private HttpServer server;

    private static final Map<String, RobotAgent> RUNNING = new ConcurrentHashMap<>();

    RobotAgent(String host, int port, String code, File root) {
        this.host = host;
        this.port = port;
        this.root = root;
        this.code = code != null ? code : robotProperties().getProperty("weaver.monitor.robot.code", "");
        this.serverPlugin = new ServerPlugin(this);
        this.e10Plugin = new E10Plugin(this);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("--") && eq > 0) {
                options.put(arg.substring(2, eq), arg.substring(eq + 1));
            }
        }
        start(options.getOrDefault("host", "0.0.0.0"), Integer.parseInt(options.getOrDefault("port", "7070")),
                options.get("code"), options.getOrDefault("root", new File(".").getAbsolutePath()));
    }

    /**
     * Starts the agent on host:port (once per host:port in this JVM; a second call returns the running agent)
     */
    public static synchronized RobotAgent start(String host, int port, String code, String root) throws IOException {
        RobotAgent running = RUNNING.get(host + ":" + port);
        if (running != null) {
            return running;
        }
        RobotAgent agent = new RobotAgent(host, port, code, new File(root).getAbsoluteFile());
        agent.root.mkdirs();
        agent.server = HttpServer.create(new InetSocketAddress(host, port), 50);
        agent.server.setExecutor(Executors.newCachedThreadPool());
        agent.server.createContext("/", agent::handle);
        agent.server.start();
        RUNNING.put(host + ":" + port, agent);
        return agent;
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
        RUNNING.remove(host + ":" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/robot/health") || path.equals("/robotHttpHealth.json")) {
                send(exchange, 200, "ok");
            } else if (path.equals("/version.json")) {
                send(exchange, 200, JSON.toJSONString(Collections.singletonMap("message", version())));
            } else if (path.equals("/nettyMarkOff.json")) {
                if (nettyMarkOff) {
                    send(exchange, 200, JSON.toJSONString(Collections.singletonMap("nettyMarkOff", "1")));
                } else {
                    send(exchange, 404, "");
                }
            } else if (path.equals("/cu/uploadFile/updateMasterAndAgentPackage.json")) {
                receiveMultipart(exchange);
            } else if (path.startsWith("/robot/")) {
                robot(exchange, path.substring("/robot/".length()));
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void robot(HttpExchange exchange, String servicePath) throws Exception {
        int slash = servicePath.indexOf('/');
        if (slash < 0) {
            send(exchange, 404, "");
            return;
        }
        String service = servicePath.substring(0, slash);
        String action = servicePath.substring(slash + 1);
        String salt = exchange.getRequestHeaders().getFirst("salt");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (salt == null || sign == null || !sign.equals(DigestUtils.sha256Hex(salt + code))) {
            Map<String, Object> refuse = new LinkedHashMap<>();
            refuse.put("status", 0);
            refuse.put("message", "checkSalt error");
            send(exchange, 200, JSON.toJSONString(refuse));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("UPLOAD_FILE".equals(action)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            File dir = new File(query.get("path"));
            dir.mkdirs();
            File target = new File(dir, query.get("fileName"));
            Files.write(target.toPath(), body);
            if ("true".equals(query.get("unzip"))) {
                ZipUtil.unzip(target, dir);
            }
            send(exchange, 200, JSON.toJSONString(ok(target.getAbsolutePath())));
            return;
        }
        JSONObject params = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        if (params == null) {
            params = new JSONObject();
        }
        if ("DOWNLOAD_FILE".equals(action)) {
            File file = new File(params.getString("path"));
            if (!file.isFile()) {
                send(exchange, 404, "");
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        Object answer;
        try {
            if ("e-monitor-robot-server".equals(service)) {
                answer = serverPlugin.act(action, params);
            } else if ("e-monitor-robot-e10".equals(service) || "e-monitor-robot-upgrade".equals(service)) {
                answer = e10Plugin.act(action, params);
            } else {
                answer = null;
            }
        } catch (Exception e) {
            answer = fail(action + " 执行失败：" + e);
        }
        if (answer == null) {
            send(exchange, 404, JSON.toJSONString(fail("未知的动作 " + service + "/" + action)));
        } else {
            send(exchange, 200, answer instanceof String ? (String) answer : JSON.toJSONString(answer));
        }
    }

    private void receiveMultipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            send(exchange, 400, "");
            return;
        }
        byte[] boundary = ("--" + contentType.substring(b + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String mark = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(mark))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
            String content = part.substring(headerEnd + 4, part.length() - 2);
            File dir = new File(root, "app/package");
            dir.mkdirs();
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            send(exchange, 200, JSON.toJSONString(ok(fileName)));
            return;
        }
        send(exchange, 400, "");
    }

    String version() {
        File[] files = new File(root, "conf/version").listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null || files.length == 0) {
            return "";
        }
        Arrays.sort(files, (a, c) -> compareVersions(a.getName(), c.getName()));
        String name = files[files.length - 1].getName();
        return name.substring(0, name.length() - 4);
    }

    private static int compareVersions(String a, String c) {
        String[] x = a.replace(".txt", "").split("\\.");
        String[] y = c.replace(".txt", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(i < x.length ? x[i] : "0"), number(i < y.length ? y[i] : "0"));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Properties robotProperties() {
        Properties properties = new Properties();
        File file = new File(root, "app/conf/robot.properties");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException ignored) {
            }
        }
        return properties;
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("status", 1);
        rs.put("msg", "");
        rs.put("data", data);
        return rs;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("status", 0);
        rs.put("msg", msg);
        rs.put("message", msg);
        return rs;
    }

    /**
     * Result of a command: exit code (-1 when it timed out or could not start) and its output lines (stderr merged)
     */
    static class Run {
        int exit = -1;
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        String text() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }
    }

    /**
     * shellPath as the monitor sends it: argv items joined by ##monitor-split##; a single item is a shell command line
     */
    static List<String> argv(String shellPath) {
        if (shellPath.contains(SPLIT)) {
            return new ArrayList<>(Arrays.asList(shellPath.split(SPLIT)));
        }
        return new ArrayList<>(Arrays.asList("/bin/sh", "-c", shellPath));
    }

    /**
     * Runs argv in dir (null: the agent's root) for at most timeoutMs (not above 0: no limit) and records it in the command log
     */
    Run run(List<String> argv, String dir, long timeoutMs) {
        Run run = new Run();
        File workDir = dir == null || dir.isEmpty() ? root : new File(dir);
        Process process;
        try {
            process = new ProcessBuilder(argv).directory(workDir).redirectErrorStream(true).start();
        } catch (IOException e) {
            run.lines.add(e.getMessage());
            log(argv, run);
            return run;
        }
        Thread reader = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    run.lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        try {
            boolean finished = true;
            if (timeoutMs > 0) {
                finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
            }
            if (finished) {
                run.exit = process.exitValue();
            } else {
                process.destroyForcibly();
            }
            // a started background child may keep the pipe open: its output is not waited for
            reader.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log(argv, run);
        return run;
    }

    Run shell(String command, String dir, long timeoutMs) {
        return run(new ArrayList<>(Arrays.asList("/bin/bash", "-c", command)), dir, timeoutMs);
    }

    private void log(List<String> argv, Run run) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", argv.get(argv.size() - 1));
        entry.put("command", String.join(" ", argv));
        entry.put("executeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        entry.put("exitCode", run.exit);
        entry.put("output", run.text());
        synchronized (commandLog) {
            commandLog.addFirst(entry);
            while (commandLog.size() > 1000) {
                commandLog.removeLast();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
