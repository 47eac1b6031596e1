/*
 * Runs a disk-speed command on one server through ExecShellUtil and turns its output into a single
 * StaticConfig record, for use as an executor task next to sibling tasks. call() parses the speed
 * with getDidkSpeed. It names the item dbDiskSpeed when the server name is empty and diskSpeed
 * otherwise, and it reports "overtime" when the command failed or printed nothing. The shared
 * CountDownLatch is counted down in a finally block, so a thread waiting on it is released whether
 * the task succeeds, fails or returns null.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class CallableDiskTask implements Callable<StaticConfig> {
    ServerInfo serverInfo;
    String cmd;
    String mark;
    String path;
    int timeOut;
    /**
     * Shared with the other tasks of one batch; each call() counts it down once.
     */
    final CountDownLatch latch;

    public CallableDiskTask(ServerInfo serverInfo, String cmd, String mark, String path, int timeOut, CountDownLatch latch) {
        this.serverInfo = serverInfo;
        this.cmd = cmd;
        this.mark = mark;
        this.path = path;
        this.timeOut = timeOut;
        this.latch = latch;
    }

    @Override
    public StaticConfig call() {
        try {
            String response = null;
            try {
                // A failed command is only logged, so response stays null and the task falls
                // through to the overtime record.
                response = ExecShellUtil.execShell(serverInfo, cmd, mark, timeOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StaticConfig sc = null;
            if (response != null && !response.isEmpty()) {
                String dd = getDidkSpeed(response);
                String itemName = "diskSpeed";
                if (serverInfo.getServerName().equals("")) {
                    itemName = "dbDiskSpeed";
                }
                sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getIp(), path, itemName, dd);

            } else {
                sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getIp(), path, "diskSpeed", "overtime");
            }
            return sc;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the return value is computed and also when building the record threw, so
            // the latch count drops on every path.
            latch.countDown();
        }
        // Reached only when an exception escaped record building, for example a null server name
        // or machine info.
        return null;
    }

    /**
     * Returns the last comma-separated field of the first line containing "/s" or "/秒", else
     * "NULL" (newer dd also prints the size in MiB, so the speed is not always the third field).
     * Localized lines split on the full-width comma and get 秒 replaced by s: "…，27.0496 秒，38.8
     * MB/秒" gives "38.8 MB/s".
     */
    public static String getDidkSpeed(String str) {
        if (str == null || str.isEmpty()) {
            return "NULL";
        }
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (s.contains("/s")) {
                String[] parts = s.split(",");
                // A line with the marker but fewer than three fields is skipped and the search
                // moves on to the next line.
                if (parts.length >= 3) {
                    return parts[parts.length - 1].trim();
                }
            } else if (s.contains("/秒")) {
                String[] parts = s.split("，");
                if (parts.length >= 3) {
                    return parts[parts.length - 1].trim().replace("秒", "s");
                }
            }
        }
        return "NULL";
    }

    public static void main(String[] args) {
        System.out.println(getDidkSpeed("记录了64000+0 的读入\n" +
                "记录了64000+0 的写出\n" +
                "1048576000字节(1.0 GB)已复制，27.0496 秒，38.8 MB/秒"));
    }
}
