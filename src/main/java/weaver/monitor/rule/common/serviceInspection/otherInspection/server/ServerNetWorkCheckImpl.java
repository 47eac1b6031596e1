package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 应用服务器到周边服务（中间件）所在服务器的网络延迟：每台运行微服务的 Linux 服务器 ping 各周边服务的机器，
 * 各应用服务器同时进行（CallablePingTask），项 ping 的值为平均往返时间，如 "0.2ms"。
 */
public class ServerNetWorkCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(ServerNetWorkCheckImpl.class);

    /**
     * 每个目标最多 ping 60 秒
     */
    private static final int PING_TIMEOUT = 70 * 1000;

    @Override
    public String groupName() {
        return "应用服务器其他中间件网络检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        Set<String> ips = new LinkedHashSet<>();
        for (ServerInfo around : InspectionServers.byType(InspectionServers.AROUND_SERVER)) {
            ips.add(InspectionServers.ip(around) + "," + around.getServerName());
        }
        Map<String, ServerInfo> appMachines = InspectionServers.byType(InspectionServers.E10_MICRO).stream()
                .filter(s -> !InspectionServers.isWindows(s))
                .collect(Collectors.toMap(InspectionServers::ip, s -> s, (a, b) -> a));
        if (ips.isEmpty() || appMachines.isEmpty()) {
            return resultList;
        }
        CountDownLatch latch = new CountDownLatch(appMachines.size());
        ExecutorService executor = ExecutorFactory.getFixedThreadPool("ServerNetWorkCheckThread", Math.min(appMachines.size(), 8));
        List<Future<List<StaticConfig>>> futures = new ArrayList<>();
        for (ServerInfo serverInfo : appMachines.values()) {
            futures.add(executor.submit(new CallablePingTask(serverInfo, "ping", ips, PING_TIMEOUT, latch)));
        }
        try {
            latch.await((long) PING_TIMEOUT * ips.size() + 60 * 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Future<List<StaticConfig>> future : futures) {
            try {
                if ((latch.getCount() == 0 || future.isDone()) && future.get() != null) {
                    resultList.addAll(future.get());
                }
            } catch (Exception e) {
                logger.error("网络延迟检查失败", e);
            }
        }
        return resultList;
    }
}
