/*
 * Counts how often each request appears in the nginx access.log within a time window and returns
 * the 100 most frequent as uri/count maps. getURICountMap picks the first registered server of
 * type around_server named nginx. If that machine is the master monitor, it parses the file
 * locally; otherwise it posts the path and time strings to the robot service on that machine and
 * converts the JSON reply. Local parsing reads the file in 1000-line batches and hands each batch
 * to processBatch, which runs it on a thread pool and waits for it, using parseLogLine to pull
 * quoted key/value pairs out of each line. Batches therefore run one after another, all adding
 * into one shared map.
 */
package weaver.monitor.rule.common.nginx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

public class AccessLogMonitorService {
    protected static final Logger logger = Logger.getLogger(AccessLogMonitorService.class);
    /**
     * Log timestamps must carry a zone offset, which parses them into ZonedDateTime values that
     * can be compared with the window bounds.
     */
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Caller-supplied bounds have no zone; getURICountMap attaches the system default zone before
     * any comparison.
     */
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 请求统计
     *
     * @param startTimeStr 开始时间，格式 yyyy-MM-dd HH:mm:ss
     * @param endTimeStr   结束时间，格式 yyyy-MM-dd HH:mm:ss
     * @return URI及其访问次数列表
     */
    public List<Map<String, Object>> getURICountMap(String startTimeStr, String endTimeStr) {
        // Returns an empty list rather than null when no servers are registered, no nginx server
        // matches, the install path is empty, or the remote reply is blank or has no data.
        List<Map<String, Object>> results = new ArrayList<>();
        // 获取服务器信息列表
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (serverInfos == null || serverInfos.isEmpty()) {
            logger.warn("No server information available.");
            return results;
        }

        // 筛选出目标服务器信息
        ServerInfo serverInfo = serverInfos.stream().filter(server -> "around_server".equals(server.getServertype()) && "nginx".equals(server.getServerName())).findFirst().orElse(null);
        // Only the first matching server is used, even when several entries match.
        if (serverInfo != null) {
            // 构建日志文件路径
            String installPath = StringEscapeUtils.escapeJava(serverInfo.getInstallPath());
            if (installPath == null || installPath.isEmpty()) {
                logger.warn("Invalid install path for server: " + serverInfo.getServerName());
                return results;
            }
            // The log location is fixed relative to the install path: installPath/logs/access.log.
            String logFilePath = installPath + "/logs/access.log";

            //非主环境通过接口调用对应环境的解析服务获取access.log统计结果
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                // Parsing throws DateTimeParseException if either string is not yyyy-MM-dd
                // HH:mm:ss; the remote branch passes the raw strings on without parsing them.
                ZonedDateTime startTime = ZonedDateTime.parse(startTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
                ZonedDateTime endTime = ZonedDateTime.parse(endTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
                // 解析日志文件并计算统计结果
                results = parseAndCountURIs(logFilePath, startTime, endTime);
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("logFilePath", logFilePath);
                paramMap.put("startTimeStr", startTimeStr);
                paramMap.put("endTimeStr", endTimeStr);
                // The path sent is the one on the nginx machine itself, so it only means something
                // to the service reached at that machine's IP.
                String robotResponse = HttpClient.doPostSecurityByIp("nginxAccessRequestMonitor", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000, 5000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    // A reply counts as successful only when status is exactly 1; each data item
                    // is rebuilt into a uri/count map, and getIntValue reads a missing count as 0.
                    if (jsonObject != null && jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 1) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.size(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                Map<String, Object> resultItem = new HashMap<>();
                                resultItem.put("uri", item.getString("uri"));
                                resultItem.put("count", item.getIntValue("count"));
                                results.add(resultItem);
                            }
                        }
                    } else {
                        logger.error("nginxAccessRequestMonitor error:" + jsonObject.getString("msg"));
                    }
                }
            }
        }

        return results;
    }

    /**
     * 解析日志文件并统计指定时间范围内的URI访问次数
     *
     * @param logFilePath 日志文件路径
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @return 按访问次数降序排列的前100个URI及其访问次数
     */
    public static List<Map<String, Object>> parseAndCountURIs(String logFilePath, ZonedDateTime startTime, ZonedDateTime endTime) {
        // 使用并发安全的Map来存储URI及其出现次数
        ConcurrentMap<String, Integer> uriCountMap = new ConcurrentHashMap<>();

        // 批量读取和处理的设置
        int batchSize = 1000;

        // 使用Runtime获取可用处理器数量来初始化线程池
        int numThreads = Runtime.getRuntime().availableProcessors();
        // The pool size equals the processor count; a new pool is created on each call and shut
        // down once the file has been read.
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        // 读取日志文件，并使用try-with-resources确保文件资源被正确关闭
        try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
            List<String> batch = new ArrayList<>(batchSize);
            String line;

            // 逐行读取日志文件
            while ((line = br.readLine()) != null) {
                batch.add(line);

                // 当批次达到预设大小时，提交给线程池处理
                if (batch.size() >= batchSize) {
                    // Lines are grouped 1000 at a time, so a 2500-line file yields batches of 1000
                    // and 1000, and the final 500 are handled after the loop.
                    processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
                    // Reusing the list by clearing it is only valid because processBatch has
                    // already waited for the task that read it.
                    batch.clear();
                }
            }

            // 处理最后一批
            if (!batch.isEmpty()) {
                processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
            }

            // 正常关闭线程池，并等待所有任务完成
            executor.shutdown();
            // Every batch has already been awaited, so this only completes the shutdown; the very
            // long timeout means it never gives up early.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

        } catch (IOException | InterruptedException e) {
            // 处理异常情况，输出调试信息并返回空列表
            e.printStackTrace();
            // A read failure or an interrupt discards any partial counts and returns an empty
            // list.
            return Collections.emptyList();
        }

        // 按访问次数降序排列并取前100个URI
        List<Map.Entry<String, Integer>> topURIs = uriCountMap.entrySet().stream()
                .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()))
                .limit(100)
                .collect(Collectors.toList());

        // 构建结果列表
        List<Map<String, Object>> results = new ArrayList<>();
        // topURIs is already ordered by descending count and capped at 100; ties keep the entry
        // set's iteration order, which ConcurrentHashMap leaves unspecified.
        topURIs.forEach(entry -> {
            Map<String, Object> map = new HashMap<>();
            map.put("uri", entry.getKey());
            map.put("count", entry.getValue());
            results.add(map);
        });
        // 返回按访问次数降序排列的前100个URI
        return results;
    }

    /**
     * 处理一批日志条目，提取URI和时间戳，并统计在指定时间范围内的URI出现次数。
     * 提交任务后会等待其执行完成。
     *
     * @param batch       日志批次，包含一组原始日志条目。
     * @param uriCountMap URI计数的Map，用于累加每个URI的出现次数。
     * @param executor    固定线程池的ExecutorService，用于执行日志批次处理任务。
     * @param startTime   时间范围的起始时间，用于过滤日志条目。
     * @param endTime     时间范围的结束时间，用于过滤日志条目。
     * @param formatter   日志条目时间的格式化工具，用于解析时间字符串。
     */
    private static void processBatch(List<String> batch, ConcurrentMap<String, Integer> uriCountMap, ExecutorService executor, ZonedDateTime startTime, ZonedDateTime endTime, DateTimeFormatter formatter) {
        // 提交一个新任务到线程池，用于处理日志批次
        Future<?> future = executor.submit(() -> {
            // 遍历批次中的每个日志条目
            for (String line : batch) {
                // 解析日志条目，提取URI和时间戳
                Map<String, String> logEntry = parseLogLine(line);

                // 检查是否成功提取到URI和时间
                if (logEntry.containsKey("request") && logEntry.containsKey("local_time")) {
                    // Only lines that carry both keys are counted, and the request value is used
                    // verbatim as the map key.
                    String uri = logEntry.get("request");
                    String localTimeString = logEntry.get("local_time");

                    // A timestamp that does not match the formatter is printed and skipped without
                    // stopping the rest of the batch.
                    try {
                        // 将时间字符串转换为ZonedDateTime对象，进行格式化错误处理
                        ZonedDateTime localTime = ZonedDateTime.parse(localTimeString, formatter);

                        // 检查时间是否在指定的范围内，并更新URI计数
                        if (localTime.isAfter(startTime) && localTime.isBefore(endTime)) {
                            // Both bounds are exclusive, so an entry stamped exactly at startTime
                            // or endTime is not counted. The comparison is by instant, so
                            // different zone offsets in the log and the bounds do not matter.
                            uriCountMap.put(uri, uriCountMap.getOrDefault(uri, 0) + 1);
                        }
                    } catch (Exception e1) {
                        // 捕获并打印时间解析过程中的异常，但继续处理后续条目
                        e1.printStackTrace();
                    }
                }
            }
        });
        // Waiting here makes each batch finish before the caller reads or clears the next one, so
        // tasks never share the batch list or update uriCountMap at the same time; the
        // read-then-put count update depends on that.
        try {
            // 等待任务完成
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            // 捕获并打印中断或执行异常，但继续处理其他任务
            e.printStackTrace();
        }
    }


    /**
     * 解析给定的日志行，提取键值对并将它们存储在一个 Map 中。
     *
     * @param line 待解析的日志行，其中包含由双引号界定的键值对。
     * @return 一个 Map，其中包含日志行中提取的键值对。
     */
    private static Map<String, String> parseLogLine(String line) {
        // Collects every double-quoted string in order and treats them as alternating key and
        // value, keeping only request and local_time. For "request":"/a","local_time":"T", the
        // list is request, /a, local_time, T and the pairs start at indexes 0 and 2; a trailing
        // unpaired string is ignored because the loop stops at size-1.
        Map<String, String> logEntry = new HashMap<>();
        // 用于存储从日志行中提取的每个双引号界定的内容
        List<String> result = new ArrayList<>();
        // 使用正则表达式匹配双引号中的内容
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");

        // 在日志行中查找所有匹配项
        Matcher matcher = pattern.matcher(line);

        // 将所有匹配的内容添加到结果列表中
        while (matcher.find()) {
            // [^"]* also matches empty quotes, so an empty value still takes its slot and keeps
            // the pairs aligned.
            result.add(matcher.group(1)); // group(1) 获取双引号内的内容
        }
        // 遍历结果列表，将键值对添加到 Map 中
        for (int i = 0; i < result.size() - 1; i += 2) {
            if (result.get(i).equals("request") || result.get(i).equals("local_time")) {
                logEntry.put(result.get(i), result.get(i + 1));
            }
        }
        return logEntry;
    }
}
