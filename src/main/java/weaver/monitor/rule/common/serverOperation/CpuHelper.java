package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OSThread;
import weaver.monitor.controller.UIController;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.util.SpringContextUtil;

/**
 * CPU：java 进程中 CPU 消耗高的线程（oshi 取各线程一秒内的 CPU 占比，jstack 取线程名和栈），以及已采集的 CPU 记录
 */
public class CpuHelper {
    private static final Logger logger = Logger.getLogger(CpuHelper.class);
    private static final long SAMPLE_MILLIS = 1000L;

    private CpuHelper() {
    }

    private static class CpuHelperHolder {
        private static final CpuHelper HOLDER = new CpuHelper();
    }

    public static CpuHelper getInstance() {
        return CpuHelperHolder.HOLDER;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 进程（requestBody 中的 pid，没有时为运维平台自身）中一秒内 CPU 占比不低于 minRatio（0~1）的线程
     */
    public List<CPUDataVO> captureAppCPUDatas(float minRatio, Map<String, Object> requestBody) {
        Object pid = requestBody.get("pid");
        return captureCPUDatas(pid == null ? (int) ProcessHandle.current().pid() : Integer.parseInt(pid.toString()), minRatio);
    }

    public List<CPUDataVO> captureAppCPUDatas(float minRatio) {
        return captureCPUDatas((int) ProcessHandle.current().pid(), minRatio);
    }

    private List<CPUDataVO> captureCPUDatas(int pid, float minRatio) {
        List<CPUDataVO> result = new ArrayList<>();
        OSProcess process = new SystemInfo().getOperatingSystem().getProcess(pid);
        if (process == null) {
            return result;
        }
        Map<Integer, OSThread> before = new HashMap<>();
        for (OSThread thread : process.getThreadDetails()) {
            before.put(thread.getThreadId(), thread);
        }
        try {
            Thread.sleep(SAMPLE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return result;
        }
        Map<Integer, Float> loads = new HashMap<>();
        for (OSThread thread : process.getThreadDetails()) {
            OSThread prior = before.get(thread.getThreadId());
            if (prior != null) {
                float load = (float) thread.getThreadCpuLoadBetweenTicks(prior);
                if (load >= minRatio) {
                    loads.put(thread.getThreadId(), load);
                }
            }
        }
        if (loads.isEmpty()) {
            return result;
        }
        Map<Integer, String[]> stacks = new HashMap<>();
        try {
            File jstack = File.createTempFile("cpu_jstack_" + pid, ".log");
            if (JstackHelper.getInstance().jstack(pid, jstack)) {
                for (Map.Entry<String, String> thread : JstackHelper.parseThreads(jstack).entrySet()) {
                    int nid = thread.getValue().indexOf("nid=0x");
                    if (nid >= 0) {
                        String hex = thread.getValue().substring(nid + 6).split("[^0-9a-fA-F]")[0];
                        stacks.put(Integer.parseInt(hex, 16), new String[]{thread.getKey(), thread.getValue()});
                    }
                }
            }
            jstack.delete();
        } catch (Exception e) {
            logger.error("取得进程{}的线程栈失败", pid, e);
        }
        loads.forEach((tid, load) -> {
            String[] stack = stacks.get(tid);
            result.add(CPUDataVO.builder().tid((long) tid).cpuRatio(load).threadName(stack == null ? null : stack[0])
                    .stack(stack == null ? null : stack[1]).build());
        });
        result.sort((a, b) -> Float.compare(b.getCpuRatio(), a.getCpuRatio()));
        return result;
    }

    /**
     * 按 url 结束本程序中正在处理这些 url 请求的线程，返回结束的线程数
     */
    public int killThreadsByUrl(List<String> urls) {
        int count = 0;
        for (Map.Entry<Thread, String> serving : UIController.servingUrls.entrySet()) {
            if (urls.contains(serving.getValue())) {
                logger.warn("结束处理{}的线程{}", serving.getValue(), serving.getKey().getName());
                serving.getKey().stop();
                count++;
            }
        }
        return count;
    }

    /**
     * 按 url 禁止访问：本程序此后拒绝这些 url 的请求
     */
    public boolean forbiddenByUrl(List<String> urls) {
        logger.warn("禁止访问{}", urls);
        UIController.forbiddenUrls.addAll(urls);
        return true;
    }

    /**
     * 机器在时间范围内采集的 CPU 记录（表 CPU_INFO）
     */
    public List<CpuInfo> captureAppCPUDatas(Date start, Date end, String ip) {
        return jdbcTemplate().query("select * from CPU_INFO where INFO_TIME>=? and INFO_TIME<=? and IP=? order by INFO_TIME",
                (rs, i) -> cpuInfo(rs), start, end, ip);
    }

    public List<CpuInfo> captureAppCPUDatas(Date start, Date end) {
        return jdbcTemplate().query("select * from CPU_INFO where INFO_TIME>=? and INFO_TIME<=? order by INFO_TIME",
                (rs, i) -> cpuInfo(rs), start, end);
    }

    /**
     * 服务在时间范围内采集的进程 CPU 记录（表 server_cpu_data）
     */
    public List<ServerCpuData> captureAppServerCPUDatas(Date start, Date end, String serverId) {
        return jdbcTemplate().query("select * from server_cpu_data where server_id=? and create_time>=? and create_time<=? order by create_time",
                (rs, i) -> ServerCpuData.builder().id(rs.getLong("id")).serverId(rs.getString("server_id")).cpuPercent(rs.getString("cpu_percent"))
                        .createTime(rs.getTimestamp("create_time")).updateTime(rs.getTimestamp("update_time")).build(), serverId, start, end);
    }

    private static CpuInfo cpuInfo(java.sql.ResultSet rs) throws java.sql.SQLException {
        return CpuInfo.builder().id(rs.getInt("ID")).infoTime(rs.getTimestamp("INFO_TIME")).totalCpu(rs.getFloat("TOTAL_CPU"))
                .pid(rs.getInt("PID")).pCpu(rs.getFloat("P_CPU")).pName(rs.getString("P_NAME")).ip(rs.getString("IP")).build();
    }
}
