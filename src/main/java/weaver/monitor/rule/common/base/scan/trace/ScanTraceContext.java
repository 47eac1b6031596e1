/*
 * Accumulates trace data for one scan cycle in three stages: per-mode command summaries,
 * per-adapter line filter records, and per-rule-group builder traces. It then renders them as a
 * full report or as diagnoses focused on one PID or one server name. The maps are
 * ConcurrentHashMaps whose list values are synchronized lists, so record calls may come from
 * several threads. Calling finish sets the end time that toReport uses for elapsed time. The
 * render methods only read the collected data and can be called repeatedly, including before
 * finish.
 */
package weaver.monitor.rule.common.base.scan.trace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单次扫描周期的完整追踪上下文。
 * 收集扫描各阶段的每条记录，支持三种输出模式：
 * 1. 全量报告（toReport）—— 输出完整扫描过程
 * 2. PID维度诊断（diagnoseByPid）—— 精准定位单个PID的问题
 * 3. 服务名维度诊断（diagnoseByServerName）—— 精准定位单个服务的问题
 */
public class ScanTraceContext {

    // 扫描周期标识
    private final String cycleId;
    /**
     * endTime stays 0 until finish() runs, and toReport treats 0 as a cycle still in progress.
     */
    private final long startTime;
    private long endTime;

    // ===== 过程1：扫描模式执行结果 =====
    // key: scanMode名称, value: 命令 + 输出行数 + 是否成功
    private final Map<String, ScanModeSummary> modeSummaries = new ConcurrentHashMap<>();

    // ===== 过程2：适配器逐行过滤结果 =====
    // key: scanAdapter名称, value: 该适配器处理的所有行记录
    private final Map<String, List<ScanTraceRecord>> adapterRecords = new ConcurrentHashMap<>();

    // ===== 过程3：服务构建过程 =====
    // key: 规则组名称, value: PID构建记录
    private final Map<String, List<BuilderTrace>> builderTraces = new ConcurrentHashMap<>();

    public ScanTraceContext() {
        // The id has millisecond resolution, so contexts created in the same millisecond share a
        // cycleId.
        this.cycleId = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        this.startTime = System.currentTimeMillis();
    }

    // ===== 记录方法 =====

    public void recordModeResult(String modeName, String command, int lineCount, boolean success, String error) {
        // put replaces any earlier summary for the same mode name, so only the last call per mode
        // is kept.
        modeSummaries.put(modeName, new ScanModeSummary(modeName, command, lineCount, success, error));
    }

    public void recordAdapterFilter(String adapterName, ScanTraceRecord record) {
        // The list is created on the first record for an adapter, and records are appended in call
        // order. The same pattern applies to builder traces.
        adapterRecords.computeIfAbsent(adapterName, k -> Collections.synchronizedList(new ArrayList<>())).add(record);
    }

    public void recordBuilderTrace(String groupName, BuilderTrace trace) {
        builderTraces.computeIfAbsent(groupName, k -> Collections.synchronizedList(new ArrayList<>())).add(trace);
    }

    public void finish() {
        this.endTime = System.currentTimeMillis();
    }

    // ===== Getter =====

    public String getCycleId() {
        return cycleId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns the live internal map, not a copy, so callers see later records and can change the
     * stored data.
     */
    public Map<String, ScanModeSummary> getModeSummaries() {
        return modeSummaries;
    }

    public Map<String, List<ScanTraceRecord>> getAdapterRecords() {
        return adapterRecords;
    }

    public Map<String, List<BuilderTrace>> getBuilderTraces() {
        return builderTraces;
    }

    // ===== 全量报告 =====

    public String toReport() {
        // Sections come out in ConcurrentHashMap iteration order, which is not the order in which
        // modes, adapters or rule groups were recorded.
        StringBuilder sb = new StringBuilder();
        sb.append("╔════════════════════════════════════════════════════════════════╗\n");
        sb.append("║           扫描诊断报告 - ").append(cycleId).append("           ║\n");
        sb.append("╚════════════════════════════════════════════════════════════════╝\n");
        sb.append("耗时: ").append(endTime > 0 ? (endTime - startTime) + "ms" : "进行中").append("\n\n");

        // 过程1
        sb.append("【1. 扫描模式执行结果】\n");
        for (ScanModeSummary summary : modeSummaries.values()) {
            sb.append("  ").append(summary.success ? "✓" : "✗").append(" ").append(summary.modeName)
                .append(" | 命令: ").append(summary.command)
                .append(" | 输出行数: ").append(summary.lineCount);
            if (summary.error != null) {
                sb.append(" | 错误: ").append(summary.error);
            }
            sb.append("\n");
        }

        // 过程2
        sb.append("\n【2. 适配器过滤结果】\n");
        for (Map.Entry<String, List<ScanTraceRecord>> entry : adapterRecords.entrySet()) {
            List<ScanTraceRecord> records = entry.getValue();
            // Only the exact strings MATCHED and FILTERED are counted. A record with any other
            // finalResult adds to the input count but to neither total, e.g. 10 input, 6 passed, 3
            // filtered.
            long matched = records.stream().filter(r -> "MATCHED".equals(r.getFinalResult())).count();
            long filtered = records.stream().filter(r -> "FILTERED".equals(r.getFinalResult())).count();
            sb.append("  ").append(entry.getKey())
                .append(" | 输入: ").append(records.size())
                .append(" | 通过: ").append(matched)
                .append(" | 过滤: ").append(filtered).append("\n");

            // 只输出被过滤的记录（定位问题用）
            records.stream()
                .filter(r -> "FILTERED".equals(r.getFinalResult()))
                .forEach(r -> sb.append("    ✗ PID=").append(extractPid(r.getProcessLine()))
                    .append(" | ").append(r.getFilterReason()).append("\n"));
        }

        // 过程3
        sb.append("\n【3. 服务构建结果】\n");
        for (Map.Entry<String, List<BuilderTrace>> entry : builderTraces.entrySet()) {
            sb.append("  规则组: ").append(entry.getKey()).append("\n");
            for (BuilderTrace bt : entry.getValue()) {
                // The tick depends on isSuccess, meaning result equals DISCOVERED. Name and port
                // are printed only when set, but the result text is always appended, even if it is
                // null.
                sb.append("    ").append(bt.isSuccess() ? "✓" : "✗")
                    .append(" PID=").append(bt.getPid());
                if (bt.getServerName() != null) {
                    sb.append(" | 服务名=").append(bt.getServerName());
                }
                if (bt.getServerPort() != null) {
                    sb.append(" | 端口=").append(bt.getServerPort());
                }
                sb.append(" | ").append(bt.getResult());
                if (bt.getReason() != null) {
                    sb.append(" | 原因: ").append(bt.getReason());
                }
                sb.append("\n");
                // 步骤明细
                for (ScanTraceStep step : bt.getSteps()) {
                    sb.append("      ").append(step.isPassed() ? "✓" : "✗")
                        .append(" ").append(step).append("\n");
                }
            }
        }

        return sb.toString();
    }

    // ===== 服务名 / PID维度诊断 =====

    /**
     * 从服务名维度诊断为何没有扫描出该服务。
     * 服务名是Builder阶段提取的结果（如tomcat1），serverDir中包含完整服务路径。
     * 遍历所有BuilderTrace，找到serverName或serverDir匹配的记录，输出完整处理过程。
     */
    public String diagnoseByServerName(String serverName) {
        StringBuilder sb = new StringBuilder();
        sb.append("诊断服务: ").append(serverName).append(" (周期: ").append(cycleId).append(")\n\n");
        boolean found = false;

        for (Map.Entry<String, List<BuilderTrace>> entry : builderTraces.entrySet()) {
            for (BuilderTrace bt : entry.getValue()) {
                if (serverName.equalsIgnoreCase(bt.getServerName())
                    || (bt.getServerDir() != null && bt.getServerDir().contains(serverName))) {
                    found = true;
                    sb.append("在规则组 [").append(entry.getKey()).append("] 中找到:\n");
                    sb.append("  PID=").append(bt.getPid())
                        .append(" | 结果=").append(bt.getResult())
                        .append(" | 原因=").append(bt.getReason()).append("\n");
                    for (ScanTraceStep step : bt.getSteps()) {
                        sb.append("    ").append(step.isPassed() ? "✓" : "✗")
                            .append(" ").append(step).append("\n");
                    }
                    sb.append("\n");
                }
            }
        }

        // The fallback scans adapter records by plain substring, whatever their finalResult, so
        // matched lines can be listed too, as can lines where the name appears only by chance.
        if (!found) {
            sb.append("未在任何规则组的Builder中找到该服务。\n");
            sb.append("可能原因：\n");
            sb.append("  1. 进程未被ScanMode命令捕获（进程未运行或命令输出异常）\n");
            sb.append("  2. 进程被ScanAdapter过滤（关键字不匹配）\n");
            sb.append("  3. PidScanRule未能提取到PID\n");
            sb.append("\n请检查适配器过滤记录中是否有包含 '").append(serverName).append("' 的被过滤行。\n");

            // 额外输出：在适配器记录中搜索可能相关的行
            for (Map.Entry<String, List<ScanTraceRecord>> entry : adapterRecords.entrySet()) {
                for (ScanTraceRecord record : entry.getValue()) {
                    if (record.getProcessLine() != null && record.getProcessLine().contains(serverName)) {
                        sb.append("\n在适配器 [").append(entry.getKey()).append("] 中找到相关进程行:\n");
                        sb.append(record.toTraceString()).append("\n");
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * 从PID维度诊断一个进程为何没有出现在最终扫描结果中。
     * 追踪该PID在整个处理管道中的完整路径：模式执行 → 适配器过滤 → 服务构建
     */
    public String diagnoseByPid(String pid) {
        StringBuilder sb = new StringBuilder();
        sb.append("═══ PID=").append(pid).append(" 管道追踪 (周期: ").append(cycleId).append(") ═══\n\n");

        // 阶段1：扫描模式
        sb.append("【1. 扫描模式执行】\n");
        // Stage 1 is not filtered by PID; every mode summary is printed, because any mode may have
        // produced the line.
        if (modeSummaries.isEmpty()) {
            sb.append("  (无记录)\n");
        }
        for (ScanModeSummary summary : modeSummaries.values()) {
            sb.append("  ").append(summary.success ? "✓" : "✗")
                .append(" ").append(summary.modeName)
                .append(" | 命令: ").append(summary.command)
                .append(" | 输出行数: ").append(summary.lineCount);
            if (summary.error != null) {
                sb.append(" | 错误: ").append(summary.error);
            }
            sb.append("\n");
        }

        // 阶段2：适配器过滤 — 找到该PID对应的进程行
        sb.append("\n【2. 适配器过滤】\n");
        boolean foundInAdapter = false;
        for (Map.Entry<String, List<ScanTraceRecord>> entry : adapterRecords.entrySet()) {
            for (ScanTraceRecord record : entry.getValue()) {
                // Token matching, rather than contains, keeps pid "3158" from matching a line
                // holding "31580".
                if (record.getProcessLine() != null && containsPidToken(record.getProcessLine(), pid)) {
                    foundInAdapter = true;
                    // Lines longer than 120 characters are cut to their first 120 characters plus
                    // "...".
                    String linePreview = record.getProcessLine().length() > 120
                        ? record.getProcessLine().substring(0, 120) + "..."
                        : record.getProcessLine();
                    sb.append("  适配器: ").append(entry.getKey()).append("\n");
                    sb.append("  进程行: ").append(linePreview).append("\n");
                    for (ScanTraceStep step : record.getSteps()) {
                        sb.append("    ").append(step.isPassed() ? "✓" : "✗")
                            .append(" ").append(step).append("\n");
                    }
                    sb.append("  结果: ").append(record.getFinalResult());
                    // A filter reason is printed only for records whose result is not MATCHED.
                    if (record.getFilterReason() != null && !"MATCHED".equals(record.getFinalResult())) {
                        sb.append(" | 原因: ").append(record.getFilterReason());
                    }
                    sb.append("\n\n");
                }
            }
        }
        if (!foundInAdapter) {
            sb.append("  未在任何适配器记录中找到包含 PID=").append(pid).append(" 的进程行\n");
            sb.append("  → 该进程可能未运行，或未被ScanMode命令捕获\n\n");
        }

        // 阶段3：服务构建
        sb.append("【3. 服务构建】\n");
        boolean foundInBuilder = false;
        for (Map.Entry<String, List<BuilderTrace>> entry : builderTraces.entrySet()) {
            for (BuilderTrace bt : entry.getValue()) {
                // The builder stage uses exact string equality with the traced PID, so a FAIL_PID
                // or a differently formatted value there will not match.
                if (pid.equals(bt.getPid())) {
                    foundInBuilder = true;
                    sb.append("  规则组: ").append(entry.getKey()).append("\n");
                    sb.append("  服务名: ").append(bt.getServerName() != null ? bt.getServerName() : "(未提取)").append("\n");
                    sb.append("  服务路径: ").append(bt.getServerDir() != null ? bt.getServerDir() : "(未提取)").append("\n");
                    sb.append("  端口: ").append(bt.getServerPort() != null ? bt.getServerPort() : "(未提取)").append("\n");
                    for (ScanTraceStep step : bt.getSteps()) {
                        sb.append("    ").append(step.isPassed() ? "✓" : "✗")
                            .append(" ").append(step).append("\n");
                    }
                    sb.append("  最终结果: ").append(bt.getResult());
                    if (bt.getReason() != null) {
                        sb.append(" | 原因: ").append(bt.getReason());
                    }
                    sb.append("\n\n");
                }
            }
        }
        if (!foundInBuilder) {
            sb.append("  未在任何规则组中找到 PID=").append(pid).append("\n");
            // This hint appears only when the adapter stage saw the line, pointing the loss at PID
            // extraction.
            if (foundInAdapter) {
                sb.append("  → PidScanRule可能未从该进程行中提取到此PID\n");
            }
            sb.append("\n");
        }

        // 总结
        sb.append("【结论】\n");
        // The conclusion branches on the two flags. Neither found means the process was not
        // captured; adapter-only is split by whether it was filtered; any builder hit points to
        // the section above.
        if (!foundInAdapter && !foundInBuilder) {
            sb.append("  PID=").append(pid).append(" 未出现在本次扫描的任何记录中。\n");
            sb.append("  请确认: 1)进程是否在运行  2)ScanMode命令是否能捕获到该进程\n");
        } else if (foundInAdapter && !foundInBuilder) {
            // 找到过滤原因
            boolean wasFiltered = adapterRecords.values().stream()
                .flatMap(Collection::stream)
                .anyMatch(r -> r.getProcessLine() != null
                    && containsPidToken(r.getProcessLine(), pid)
                    && "FILTERED".equals(r.getFinalResult()));
            if (wasFiltered) {
                sb.append("  PID=").append(pid).append(" 在适配器过滤阶段被排除，未进入后续规则处理。\n");
                sb.append("  请检查上方适配器过滤步骤中标记 ✗ 的条件。\n");
            } else {
                sb.append("  PID=").append(pid).append(" 通过了适配器过滤，但未在Builder中出现。\n");
                sb.append("  可能原因: PidScanRule提取的PID值与输入不同，或规则配置异常。\n");
            }
        } else if (foundInBuilder) {
            sb.append("  详见上方服务构建结果。\n");
        }

        return sb.toString();
    }

    /**
     * 判断进程行中是否精确包含指定PID（用空白字符分割后精确匹配token，避免31580匹配到315800等误报）
     */
    private boolean containsPidToken(String line, String pid) {
        for (String token : line.split("\\s+")) {
            if (token.equals(pid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the second token, as in a line starting with a user name, and falls back to the
     * first. For example, "root 1234 java" gives "1234", "1234 java" gives "1234", and a blank
     * line gives "unknown".
     */
    private String extractPid(String line) {
        if (line == null || line.isEmpty()) {
            return "unknown";
        }
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length > 1 && tokens[1].matches("\\d+")) {
            return tokens[1];
        } else if (tokens.length > 0 && tokens[0].matches("\\d+")) {
            return tokens[0];
        }
        return "unknown";
    }

    // ===== 内部数据结构 =====

    /**
     * 扫描模式执行摘要
     */
    public static class ScanModeSummary {
        /**
         * Immutable once built. The fields are read directly by the enclosing class's report code
         * as well as through the getters.
         */
        private final String modeName;
        private final String command;
        private final int lineCount;
        private final boolean success;
        private final String error;

        public ScanModeSummary(String modeName, String command, int lineCount, boolean success, String error) {
            this.modeName = modeName;
            this.command = command;
            this.lineCount = lineCount;
            this.success = success;
            this.error = error;
        }

        public String getModeName() {
            return modeName;
        }

        public String getCommand() {
            return command;
        }

        public int getLineCount() {
            return lineCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Builder阶段追踪
     */
    public static class BuilderTrace {
        /**
         * Mutable and filled in step by step during building. The steps list is a plain ArrayList
         * returned live by getSteps, so adding steps while a report iterates them is not guarded.
         */
        private String pid;
        private String serverName;
        private String serverDir;
        private String serverPort;
        private String result; // 构建成功时为 DISCOVERED
        private String reason;
        private final List<ScanTraceStep> steps = new ArrayList<>();

        public BuilderTrace(String pid) {
            this.pid = pid;
        }

        public void addStep(ScanTraceStep step) {
            this.steps.add(step);
        }

        // getters and setters
        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getServerDir() {
            return serverDir;
        }

        public void setServerDir(String serverDir) {
            this.serverDir = serverDir;
        }

        public String getServerPort() {
            return serverPort;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public List<ScanTraceStep> getSteps() {
            return steps;
        }

        /**
         * Success is defined only by the exact result DISCOVERED; a null or any other result
         * counts as failure in the reports.
         */
        public boolean isSuccess() {
            return "DISCOVERED".equals(result);
        }
    }
}
