/*
 * Decides whether a server's JVM is running out of memory by reading its recent rows from
 * JVM_MEM_INFO and returning a warn result whose flag is true when a warning is due. checkJvmOOM
 * loads the last minute of samples, then asks isG1, which looks for UseG1GC on the server process
 * command line, to pick the rule set. The G1 branch uses a configurable ratio and adds a
 * ten-minute full-GC count check. The other branch uses a fixed ratio. Exceptions raised during
 * the analysis are logged and give a false result.
 */
package weaver.monitor.rule.common.warn.helper;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class OOMCheck {

    /**
     * Looked up once from the Spring context when the class is first initialized, and shared by
     * every call.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private final static Logger logger = Logger.getLogger(OOMCheck.class);

    /**
     * 检查jvm内存
     */
    public static WarnRawDataList checkJvmOOM(ServerInfo serverInfo) {
        String sql = "select FGC,INFO_TIME,OU,OC,YGC from JVM_MEM_INFO where INFO_TIME > ? AND SERVERID=? order by INFO_TIME asc";
        // One timestamp is reused so the one-minute and ten-minute windows end at the same
        // instant.
        long currentTime = System.currentTimeMillis();
        // Quoted separators make this pattern format the same as yyyy-MM-dd HH:mm:ss, e.g. sixty
        // seconds before now.
        String startTime = DateUtil.format(new Date(currentTime - 60 * 1000L), "yyyy'-'MM'-'dd' 'HH:mm:ss");
        // This query runs before the try block, so a database failure here reaches the caller
        // instead of being logged.
        List<Map<String,Object>> fgcs = jdbcTemplate.queryForList(sql, startTime, serverInfo.getId());
        try {
            if(fgcs.size() == 0){
                logger.error("服务{}未查询到jvm数据，告警跳过", serverInfo.getIpPortServerName());
                return WarnRawDataList.newWarnRawDataList(false);
            }
            //如果是G1垃圾回收器做跳过判断
            boolean isG1 = isG1(serverInfo);
            if(isG1){
                double threshold = Double.parseDouble(SystemSetting.getProperty("g1Threshold","0.95"));
                // FGC is treated as a running counter, so the last value minus the first is the
                // number of full GCs in the window.
                int ygcStart = Integer.parseInt(fgcs.get(0).get("FGC")+"");
                int ygcEnd = Integer.parseInt(fgcs.get(fgcs.size() - 1).get("FGC")+"");
                //如果1分钟内FGC计数增长2次及以上则分析内存信息
                if((ygcEnd - ygcStart) >= 2){
                    int OOMcount = 0;
                    //如果1分钟内OU/OC一直很高，则判断发生oom问题
                    for (Map<String,Object> fgc:fgcs) {
                        // OU over OC is the old-generation fill ratio. With OU 950 and OC 1000 the
                        // ratio is 0.95, which does not pass the default 0.95 threshold because
                        // the test is strictly greater.
                        double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                        if(op > threshold){
                            OOMcount ++;
                        }
                    }
                    // A warning is raised only if every sample in the minute is above the
                    // threshold. A single lower sample cancels it.
                    if(OOMcount == fgcs.size()){
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
                //fgc10分钟内达到5次，告警
                String sql10min = "select FGC from JVM_MEM_INFO where INFO_TIME > ? AND SERVERID=? order by INFO_TIME asc";
                String startTime10min = DateUtil.format(new Date(currentTime - 10 * 60 * 1000L), "yyyy'-'MM'-'dd' 'HH:mm:ss");
                List<Map<String,Object>> fgcs10min = jdbcTemplate.queryForList(sql10min, startTime10min, serverInfo.getId());
                // At least two rows are needed for a difference. Example: FGC 20 to 25 gives 5,
                // which warns.
                if(fgcs10min.size() >= 2){
                    int fgcStart10min = Integer.parseInt(fgcs10min.get(0).get("FGC")+"");
                    int fgcEnd10min = Integer.parseInt(fgcs10min.get(fgcs10min.size() - 1).get("FGC")+"");
                    if(fgcEnd10min - fgcStart10min >= 5){
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
                // The G1 branch always returns here, so the non-G1 rule below never runs for G1
                // servers.
                return WarnRawDataList.newWarnRawDataList(false);
            }
            //fgc回收次数，一分钟内达到2次
            int fgcStart = Integer.parseInt(fgcs.get(0).get("FGC")+"");
            int fgcEnd = Integer.parseInt(fgcs.get(fgcs.size() - 1).get("FGC")+"");
            if((fgcEnd - fgcStart) >= 2){
                int OOMcount = 0;
                //如果1分钟内OU/OC一直很高，则判断发生oom问题
                for (Map<String,Object> fgc:fgcs) {
                    double op = Double.parseDouble(fgc.get("OU") + "") / Double.parseDouble(fgc.get("OC") + "");
                    // Unlike the G1 branch, this ratio limit is fixed and not read from settings.
                    if(op > 0.96){
                        OOMcount ++;
                    }
                }
                if(OOMcount == fgcs.size()){
                    return WarnRawDataList.newWarnRawDataList(true);
                }
            }
        } catch (Exception e) {
            logger.error("内存溢出告警检查异常", e);
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }

    /**
     * 判断垃圾回收器是否为G1
     */
    private static boolean isG1(ServerInfo serverInfo) throws RobotStatusException{
        // New-style container deployments skip the process scan and are treated as non-G1.
        if(ContainerUtil.isNewContainerDeploy()){
            return false;
        }
        List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
        // Keeps only processes whose ID equals the server's recorded pid. When several match, the
        // first one decides.
        List<OSProcessSimple> findOsProcess = osProcessSimples.stream().filter(osProcessSimple ->  osProcessSimple.getProcessID().equals(serverInfo.getPid())).collect(Collectors.toList());

        if(findOsProcess.size() == 0){
            logger.error("{}为找到服务进程信息，默认非G1回收器", serverInfo.getIpPortServerName());
            return false;
        }
        OSProcessSimple serverOsProcess = findOsProcess.get(0);

        if(StringUtils.isNotBlank(serverOsProcess.getCommandLine())){
            // Plain substring test on the full command line. A blank command line falls through to
            // false.
            return serverOsProcess.getCommandLine().contains("UseG1GC");
        }
        return false;
    }
}
