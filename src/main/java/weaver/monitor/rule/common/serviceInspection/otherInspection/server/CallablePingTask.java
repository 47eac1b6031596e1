/*
 * Pings a set of peer hosts from one server and collects one StaticConfig per peer, holding the
 * average round-trip time or "overtime". Each entry of ips is split into an IP and a server name,
 * and malformed entries and the server's own IP are skipped. The shared latch is counted down
 * once, after the whole loop, so a waiter is held until every peer has been pinged. If anything
 * throws mid-loop, the task returns null and the records gathered so far are lost.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class CallablePingTask implements Callable<List<StaticConfig>> {
    ServerInfo serverInfo;
    String cmd;
    int timeOut;
    /**
     * Each entry must be "ip,serverName"; anything that does not split into exactly two fields is
     * ignored.
     */
    Set<String> ips;
    final CountDownLatch latch;

    public CallablePingTask(ServerInfo serverInfo, String cmd, Set<String> ips, int timeOut, CountDownLatch latch) {
        this.serverInfo = serverInfo;
        this.cmd = cmd;
        this.timeOut = timeOut;
        this.ips = ips;
        this.latch = latch;
    }

    @Override
    public List<StaticConfig> call() {
        try {
            List<StaticConfig> scs = new ArrayList<>();
            for (String ipStr : ips) {
                String[] ipDetail = ipStr.split(",");
                if (ipDetail.length != 2) continue;
                String ip = ipDetail[0];
                if (ip.equals(serverInfo.getMachineInfo().getIp())) continue;
                String server = ipDetail[1];
                // Built per peer and used in place of the cmd field; timeout sends SIGINT after 60
                // seconds while -w 60 also bounds ping itself.
                String cmd = " timeout -s SIGINT 60  ping " + ip + " -w 60";
                String mark = "ping";
                String response = null;
                try {
                    response = ExecShellUtil.execShell(serverInfo, cmd, mark, timeOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StaticConfig sc = null;
                if (response != null && !response.isEmpty()) {
                    String dd = getRtt(response);
                    // The file name encodes the target as "ping-<ip>-<server>", so each peer gets
                    // its own record.
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getIp(), "ping-" + ip + "-" + server, "ping", dd);

                } else {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getIp(), "ping-" + ip + "-" + server, "ping", "overtime");
                }
                scs.add(sc);
            }
            return scs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            latch.countDown();
        }
        return null;
    }

    /**
     * Takes the first line containing "rtt", e.g. "rtt min/avg/max/mdev = 0.1/0.2/0.3/0.05 ms".
     * The part after '=' splits on '/' to give "0.2" and on spaces to give "ms", so the result is
     * "0.2ms". Without such a line the method returns "overtime".
     */
    public static String getRtt(String str) {
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (s.contains("rtt")) {
                String[] fk = s.replace("rtt", "").split("=");
                String[] kv = fk[1].trim().split(" ");
                String[] v = fk[1].trim().split("/");
                return v[1] + kv[1];
            }
        }
        return "overtime";
    }
}
