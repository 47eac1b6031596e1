package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

public class PortUtil {

    /**
     * Caches raw netstat output per thread, keyed by machine id or pod name. Child threads started
     * afterwards inherit the same map reference. Nothing here clears entries, so a result is
     * reused for the rest of the thread's life.
     */
    public static InheritableThreadLocal<Map<String, String>> netstatTulnCacheRobot = new InheritableThreadLocal<>();

    /**
     * Retries without limit until a bind succeeds, so it never returns -1.
     */
    public static int getRandomFreePort(int fromPort, int toPort) {
        int port;
        port = getRandomPort(fromPort, toPort);
        while (port == -1) {
            port = getRandomPort(fromPort, toPort);
        }
        return port;
    }

    private static int getRandomPort(int fromPort, int toPort) {
        int port;
        try {
            Random random = new Random();
            // Math.abs lets the bounds come in either order, but the range always starts at
            // fromPort. For example, 8000 to 8100 gives 8000..8099, while 9000 to 8000 gives
            // 9000..9999. Equal bounds make nextInt(0) throw IllegalArgumentException, and that
            // exception is not caught.
            port = random.nextInt(Math.abs(toPort - fromPort)) + fromPort;
            // Only a UDP bind is tried. The port is released before returning, so it is only known
            // free at the moment of the check.
            DatagramSocket socket = new DatagramSocket(port);
            port = socket.getLocalPort();
            // 关闭socket，释放端口供调用方使用
            socket.close();
            return port;
        } catch (SocketException e) {
            return -1;
        }
    }

    /**
     * The master monitor connects directly; any other machine relays through its robot agent.
     */
    public static String tcp(String ip, int port, String input, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return tcpLocal(ip, port, input);
        } else {
            return tcpRobot(ip, port, input, machineInfo);
        }

    }

    /**
     * Sends input plus a line ending and reads exactly one reply line. Any connect, write or read
     * failure is only printed, and the method returns null.
     */
    private static String tcpLocal(String ip, int port, String input) {
        Socket socket = null;
        String response = null;

        try {
            socket = new Socket(ip, port);
            socket.setSoTimeout(60 * 1000);
            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream()), true);
            writer.println(input);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            response = reader.readLine();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * On the master, ports are probed one after another with one connection each. Otherwise a
     * single robot request covers all ports.
     */
    public static Map<Integer, String> tcps(String ip, List<Integer> ports, String input, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<Integer, String> rs = new HashMap<>();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            for (Integer port : ports) {
                String itemRs = tcpLocal(ip, port, input);
                rs.put(port, itemRs);
            }
        } else {
            rs = tcpsRobot(ip, ports, input, machineInfo);
        }
        return rs;

    }

    /**
     * Ports are sent as a JSON array string, and the reply keys are parsed back to Integer. Both
     * timeouts are 60 * 30 * 1000 = 1,800,000 ms (30 minutes). Returns null, not an empty map, on
     * an empty reply or a status other than 1.
     */
    private static Map<Integer, String> tcpsRobot(String ip, List<Integer> ports, String input, MachineInfo machineInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("host", ip);
        paramMap.put("ports", JSON.toJSONString(ports));
        paramMap.put("input", input);

        String response = HttpClient.doPostSecurity("tcps", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 30 * 1000, 60 * 30 * 1000);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                Map rp = JSONObject.parseObject(result.getJSONObject("data").toJSONString(), Map.class);
                Map<Integer, String> rs = new HashMap<>();
                for (Object key : rp.keySet()) {
                    rs.put(Integer.parseInt(key.toString()), rp.get(key).toString());
                }
                return rs;
            }
        }
        return null;
    }

    private static String tcpRobot(String ip, Integer port, String input, MachineInfo machineInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("host", ip);
        paramMap.put("port", port);
        paramMap.put("input", input);

        String response = HttpClient.doPostSecurity("tcp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 30 * 1000, 60 * 30 * 1000);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                return (String) result.get("data");
            }
        }
        return null;
    }

    public static boolean checkPortByNetStat(String port, MachineInfo machineInfo) {
        if (netstatTulnCacheRobot.get() != null) {
            Map<String, String> netstatRs = netstatTulnCacheRobot.get();
            if (netstatRs.containsKey(machineInfo.getId())) {
                return isListening(netstatRs.get(machineInfo.getId()), port);
            }
        }
        // If the robot call throws, nothing is cached and the exception propagates.
        String scanResult = doProcess(machineInfo);
        //记录缓存
        Map<String, String> netstatRs = new HashMap<>();
        // The existing map is extended rather than replaced, so entries for other machines and
        // pods stay cached.
        if (netstatTulnCacheRobot.get() != null) {
            netstatRs = netstatTulnCacheRobot.get();
        }
        netstatRs.put(machineInfo.getId(), scanResult);
        netstatTulnCacheRobot.set(netstatRs);
        //判断是否启动
        if (org.apache.commons.lang3.StringUtils.isBlank(scanResult)) {
            return false;
        }
        return isListening(scanResult, port);
    }

    /**
     * netstat 输出中是否有以该端口结尾的本地地址（":端口"后跟空白），80 不算作 8080
     */
    private static boolean isListening(String netstat, String port) {
        return Pattern.compile(":" + Pattern.quote(port) + "(\\s|$)").matcher(netstat).find();
    }

    public static boolean checkPortByNetStatOnPod(String port, String podName) {
        if (netstatTulnCacheRobot.get() != null) {
            Map<String, String> netstatRs = netstatTulnCacheRobot.get();
            if (netstatRs.containsKey(podName)) {
                return isListening(netstatRs.get(podName), port);
            }
        }
        List<String> netstatLines = K8s.K8S_COMMON_TOOLS.doCommandInPod("netstat -tuln", podName, 10000L);
        // The lines are joined by the two characters backslash and n, not a newline. The local
        // address is always followed by whitespace, so the port match below still holds.
        String scanResult = String.join("\\n", netstatLines);
        //记录缓存
        Map<String, String> netstatRs = new HashMap<>();
        if (netstatTulnCacheRobot.get() != null) {
            netstatRs = netstatTulnCacheRobot.get();
        }
        netstatRs.put(podName, scanResult);
        netstatTulnCacheRobot.set(netstatRs);
        //判断是否启动
        if (org.apache.commons.lang3.StringUtils.isBlank(scanResult)) {
            return false;
        }
        return isListening(scanResult, port);
    }

    /**
     * The master monitor runs netstat locally: on Linux it goes through sh -c, and on Windows the
     * whole pipeline is one list element. Other machines go through the robot agent, which throws
     * BaseException on a non-1 status or an empty reply.
     */
    private static String doProcess(MachineInfo machineInfo) {
        boolean isMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
        if (isMonitor) {
            List<String> cmdParam = new ArrayList<>();

            if (SystemUtils.IS_OS_LINUX) {
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("netstat -tuln");
            } else if (SystemUtils.IS_OS_WINDOWS) {
                cmdParam.add("netstat -ano | findstr LISTENING");
            }

            String mark = "netstat";
            return UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000, mark);
        }
        Map<String, Object> paramMap = new HashMap<>();
        String response = HttpClient.doPostSecurity("netstat", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 30 * 1000, 60 * 30 * 1000);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                return (String) result.get("data");
            } else {
                throw new BaseException("500", machineInfo.getIp() + "代理异常");
            }
        } else {
            throw new BaseException("500", machineInfo.getIp() + "代理失联");
        }
    }

    /**
     * Performs a hand-written WebSocket upgrade handshake and returns the response body. Unlike
     * doProcess, remote failures yield null instead of throwing.
     */
    public static String webSocket(String url, MachineInfo machineInfo) {
        boolean isMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

        if (isMonitor) {
            URI uri = null;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            String host = uri.getHost();
            // Falls back to port 80 when the URL has no port.
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            String path = uri.getPath();
            List<String> rs = new ArrayList<>();
            try (
                    Socket socket = new Socket(host, port);
                    PrintWriter out = new PrintWriter(socket.getOutputStream());
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))
            ) {
                String key = "SGVsbG8gd29ybGQh";

                out.print("GET " + path + " HTTP/1.1\r\n");
                out.print("Host: " + host + "\r\n");
                out.print("Connection: Upgrade\r\n");
                out.print("Upgrade: websocket\r\n");
                out.print("Sec-WebSocket-Key: " + key + "\r\n");
                out.print("Sec-WebSocket-Version: 13\r\n");
                out.print("\r\n");
                out.flush();
                socket.setSoTimeout(10 * 1000);
                String line;
                // Discards the status line and headers, up to and including the first empty line.
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        break;
                    }
                }
                // Collects everything after the headers until the server closes the connection.
                // The call blocks until then, or until no data arrives within the read timeout.
                try {
                    while ((line = in.readLine()) != null) {
                        rs.add(line);
                    }
                } catch (SocketTimeoutException e) {
                    // no further data from an open connection
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Lines are joined with a literal backslash-n, matching checkPortByNetStatOnPod.
            return String.join("\\n", rs);
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("url", url);
            String response = HttpClient.doPostSecurity("webSocket", "e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 60 * 30 * 1000, 60 * 30 * 1000);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    return (String) result.get("data");
                }
            }
        }
        // Only reached from the remote branch when the reply is empty or its status is not 1.
        return null;
    }

}
