/*
 * Keeps the scan-trace state. startCycle binds a new ScanTraceContext to the calling thread, and
 * pipeline code reads that context and the current rule group name through thread-locals.
 * finishCycle, run on that same thread, moves the context into a shared, bounded history with the
 * newest entry first. The diagnostic methods only read that history, never a cycle still running,
 * and answer from its newest entry. The switch and the history size are read from SystemSetting on
 * each call, so changes apply without a restart.
 */
package weaver.monitor.rule.common.base.scan.trace;

import java.util.LinkedList;
import java.util.List;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

/**
 * 扫描追踪管理器（工具类）
 *
 * 职责：
 * 1. 维护当前活跃的 ScanTraceContext（线程级）
 * 2. 维护最近 N 个周期的追踪历史
 * 3. 对外提供诊断查询 API
 * 4. 通过 SystemSetting 控制总开关：scan.trace.enabled=true/false（默认 false）
 *
 * 使用方式：
 *   // 在扫描入口 执行入口方法前
 *   if (ScanTraceManager.isEnabled()) {
 *       ScanTraceManager.startCycle();
 *       ...
 *   }
 *   // 执行入口方法完成
 *   if (ScanTraceManager.isEnabled()) {
 *       ScanTraceManager.finishCycle();
 *   }
 *
 *   // 在诊断命令中：
 *   String diagnosis = ScanTraceManager.diagnoseByPid("12345");
 */
public class ScanTraceManager {

    public static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SCAN_APP_LOGGER);

    /** 开关属性代码 */
    public static final String TRACE_ENABLED_KEY = "scan.trace.enabled";

    /** 最大保留历史周期数属性代码 */
    public static final String TRACE_MAX_CYCLES_KEY = "scan.trace.maxCycles";

    /** 默认保留最近 5 个周期 */
    private static final int DEFAULT_MAX_CYCLES = 5;

    /** 历史追踪记录（最新在前） */
    private static final LinkedList<ScanTraceContext> history = new LinkedList<ScanTraceContext>();

    /** 当前周期上下文 */
    private static final ThreadLocal<ScanTraceContext> currentContext = new ThreadLocal<ScanTraceContext>();

    /**
     * 检查追踪是否启用
     *
     * @return 是否启用
     */
    public static boolean isEnabled() {
        // Only the text true, in any letter case, enables tracing; a missing key falls back to
        // false, and any other value such as 1 or yes also counts as off.
        return "true".equalsIgnoreCase(
                SystemSetting.getProperty(TRACE_ENABLED_KEY, "false"));
    }

    // ==================== 周期管理 ====================

    /**
     * 开始一个新的扫描追踪周期
     *
     * @return 创建的追踪上下文，未启用时返回 null
     */
    public static ScanTraceContext startCycle() {
        // Checks the switch again, so a caller that skips isEnabled gets null and leaves no
        // thread-local behind.
        if (!isEnabled()) {
            return null;
        }
        ScanTraceContext ctx = new ScanTraceContext();
        // Overwrites any context already on this thread; an earlier unfinished cycle is dropped
        // without reaching the history.
        currentContext.set(ctx);
        logger.info("[ScanTrace] 扫描追踪周期开始: {}", ctx.getCycleId());
        return ctx;
    }

    // ==================== 规则组追踪 ====================

    /** 当前线程正在处理的规则组名称，供深层钩子读取 */
    private static final ThreadLocal<String> currentGroupName = new ThreadLocal<String>();

    /**
     * 设置当前正在处理的规则组名称
     * 在遍历规则组时调用，深层钩子无需传递就能读取
     *
     * @param groupName 规则组名称
     */
    public static void setCurrentGroupName(String groupName) {
        // Thread-local, so each scanning thread sees only its own group; finishCycle clears it
        // together with the context.
        currentGroupName.set(groupName);
    }

    /**
     * 获取当前正在处理的规则组名称
     */
    public static String getCurrentGroupName() {
        return currentGroupName.get();
    }

    /**
     * 完成当前扫描追踪周期
     */
    public static void finishCycle() {
        ScanTraceContext ctx = currentContext.get();
        // There is nothing to finish when tracing was off at startCycle, or when finishCycle runs
        // on a different thread from startCycle.
        if (ctx == null) {
            return;
        }
        ctx.finish();

        // 存入历史
        synchronized (history) {
            history.addFirst(ctx);
            int maxCycles = getMaxCycles();
            // Trims from the tail, which holds the oldest cycles: with the default limit of 5, a
            // sixth finished cycle makes the size 6 and the oldest one is dropped.
            while (history.size() > maxCycles) {
                history.removeLast();
            }
        }

        // 清理当前上下文
        currentContext.remove();
        currentGroupName.remove();

        // The duration is taken after ctx.finish(), from the context's own start and end times.
        long durationMs = ctx.getEndTime() - ctx.getStartTime();
        logger.info("[ScanTrace] 扫描追踪周期结束: {}, 耗时: {}ms", ctx.getCycleId(), durationMs);

        // 自动输出诊断报告
        try {
            // The cycle is already stored and the thread-locals cleared, so a failure while
            // building the report is only logged as a warning and cannot undo either step.
            String report = ctx.toReport();
            logger.info("[ScanTrace] 诊断报告:\n{}", report);
        } catch (Throwable t) {
            logger.warn("[ScanTrace] 生成诊断报告异常", t);
        }
    }

    /**
     * 获取当前上下文（不存在时返回 null）
     *
     * @return 当前上下文
     */
    public static ScanTraceContext getCurrentContext() {
        return currentContext.get();
    }

    // ==================== 诊断查询 API ====================

    /**
     * 获取最近一个周期的追踪上下文
     *
     * @return 最近的追踪上下文，没有历史时返回 null
     */
    public static ScanTraceContext getLatestContext() {
        synchronized (history) {
            return history.isEmpty() ? null : history.getFirst();
        }
    }

    /**
     * 获取历史记录列表（副本）
     *
     * @return 历史记录列表
     */
    public static List<ScanTraceContext> getHistory() {
        synchronized (history) {
            // Copies the list under the lock so callers can iterate without holding it; the
            // contexts inside are the same objects kept in the history.
            return new LinkedList<ScanTraceContext>(history);
        }
    }

    /**
     * 按 PID 诊断 — 在最近一个周期中查找指定 PID 的追踪记录
     *
     * @param pid 目标 PID
     * @return 诊断记录
     */
    public static String diagnoseByPid(String pid) {
        // Looks only at the newest finished cycle, so a PID seen only in older cycles is not found
        // here.
        ScanTraceContext ctx = getLatestContext();
        if (ctx == null) {
            return "暂无扫描追踪记录。请确认 scan.trace.enabled=true 并等待一次扫描周期完成。";
        }
        return ctx.diagnoseByPid(pid);
    }

    /**
     * 按 serverName 诊断
     *
     * @param serverName 目标 serverName
     * @return 诊断记录
     */
    public static String diagnose(String serverName) {
        ScanTraceContext ctx = getLatestContext();
        if (ctx == null) {
            return "暂无扫描追踪记录。请确认 scan.trace.enabled=true 并等待一次扫描周期完成。";
        }
        return ctx.diagnoseByServerName(serverName);
    }

    /**
     * 获取最新周期的完整诊断报告
     *
     * @return 完整诊断报告
     */
    public static String getLatestReport() {
        ScanTraceContext ctx = getLatestContext();
        if (ctx == null) {
            return "暂无扫描追踪记录。";
        }
        return ctx.toReport();
    }

    // ==================== 内部方法 ====================

    private static int getMaxCycles() {
        try {
            // Read on each finishCycle; a value that is not an integer falls back to 5.
            return Integer.parseInt(
                    SystemSetting.getProperty(TRACE_MAX_CYCLES_KEY, String.valueOf(DEFAULT_MAX_CYCLES)));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_CYCLES;
        }
    }

    /**
     * 私有构造函数 — 纯工具类，禁止实例化
     */
    private ScanTraceManager() {
    }
}
