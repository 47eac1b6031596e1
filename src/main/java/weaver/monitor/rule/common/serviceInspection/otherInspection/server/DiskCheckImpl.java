package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器的磁盘写入速度：在服务目录（没有时为 /tmp）下用 dd 直写 100MB 的测试文件后删除，
 * 各机器同时进行（CallableDiskTask），项 diskSpeed 的值如 "210 MB/s"，超时为 overtime。
 */
public class DiskCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(DiskCheckImpl.class);

    private static final int TIMEOUT = 5 * 60 * 1000;

    @Override
    public String groupName() {
        return "检查服务器磁盘性能";
    }

    @Override
    public List<StaticConfig> config() {
        List<ServerInfo> machines = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (!InspectionServers.isWindows(serverInfo)) {
                machines.add(serverInfo);
            }
        }
        List<StaticConfig> resultList = new ArrayList<>();
        if (machines.isEmpty()) {
            return resultList;
        }
        CountDownLatch latch = new CountDownLatch(machines.size());
        ExecutorService executor = ExecutorFactory.getFixedThreadPool("DiskCheckThread", Math.min(machines.size(), 8));
        List<Future<StaticConfig>> futures = new ArrayList<>();
        for (ServerInfo serverInfo : machines) {
            String path = StringUtils.defaultIfBlank(serverInfo.getServerDir(), "/tmp");
            String testFile = path + "/emonitor_disk_speed_test";
            String cmd = "LC_ALL=C dd if=/dev/zero of='" + testFile + "' bs=16k count=6400 oflag=direct 2>&1; rm -f '" + testFile + "'";
            futures.add(executor.submit(new CallableDiskTask(serverInfo, cmd, "dd", path, TIMEOUT, latch)));
        }
        try {
            latch.await(TIMEOUT + 60 * 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Future<StaticConfig> future : futures) {
            try {
                // 计数归零时每个任务都已到 finally，结果随即可取
                if (latch.getCount() == 0 || future.isDone()) {
                    resultList.add(future.get());
                }
            } catch (Exception e) {
                logger.error("磁盘性能检查失败", e);
            }
        }
        resultList.removeIf(Objects::isNull);
        return resultList;
    }
}
