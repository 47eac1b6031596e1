/*
 * Manages remote monitoring agents from the master node. It reads and edits monitoragent and
 * machine rows, probes each agent over HTTP, remote shell and the stored netty status, and pushes
 * per-agent results to browser pages through SendWsProcessor. Start, stop, restart and upgrade run
 * remote scripts under each agent's monitor directory. An upgrade either takes the shell/ansible
 * route (checkAgent, then updateAgent) or an HTTP route, and a shared ProgressCounter supplies the
 * percentages. Shared state lives in statics: cpShell per ip, staticStringQueue for chunked
 * uploads, and System properties keyed by cookie or file name. Config edits need
 * getMonitorConfigOptions first, and uploads run checkMD5, then uploadAppendFile per chunk, then
 * mergeFileUpload.
 */
package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

import weaver.monitor.bean.AgentCheckItem;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.MonitorStatusEnum;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.MultipartFileParam;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MachineKeyErrorManager;
import weaver.monitor.manager.VersionManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.request.MonitorVersionLogsReq;
import weaver.monitor.rule.common.response.BatchUpdateRes;
import weaver.monitor.rule.common.response.MonitorConfigOptionsRes;
import weaver.monitor.rule.common.response.MonitorVersionLogsRes;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upload.UploadInterface;
import weaver.monitor.rule.common.upload.UploadStrategyFactory;
import weaver.monitor.rule.common.util.AESUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DiskUtils;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.HttpDownloadUtil;
import weaver.monitor.rule.common.util.MonitorConfigUtils;
import weaver.monitor.rule.common.util.MonitorFileUtils;
import weaver.monitor.rule.common.util.MonitorUpgradeUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.ZipBaseUtils;
import weaver.monitor.rule.common.warn.WarnDisableCache;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

public class MonitorAgentService {
    /**
     * Class-wide logger; the log field further down is obtained for the same class, and both are
     * used for the same output.
     */
    protected static final Logger logger = Logger.getLogger(MonitorAgentService.class);

    /**
     * Request codes passed to checkRequest as requestStatus; together with an agent's probed state
     * they decide whether it stays in a batch. For example, a STATUS_STOP request drops agents
     * whose netty link is normal and keeps agents found not started.
     */
    private static final int STATUS_DEFAULT = -1;
    private static final int STATUS_STOP = 1;
    private static final int STATUS_STOPPING = 2;
    private static final int STATUS_STARTING = 3;
    private static final int STATUS_CHECKING = 4;
    private static final int STATUS_LOSE = 5;
    private static final int STATUS_START = 6;

    /**
     * Progress source shared by every agent task of one batch, so each websocket percent reflects
     * overall progress rather than one agent's. The count starts at 1; values above 1.00 appear if
     * more ticks are taken than max allows. A max of 0 makes the float division Infinity, which
     * the BigDecimal constructor rejects with NumberFormatException.
     */
    static class ProgressCounter {
        private final AtomicInteger current = new AtomicInteger(1);
        private final int max;
        ProgressCounter(int max) { this.max = max; }
        /**
         * Returns the ratio for the current tick and then advances the count, truncated to two
         * places. With max 8, the first call gives 1/8 = 0.125 → 0.12 and the second gives 2/8 =
         * 0.25. AtomicInteger keeps concurrent callers from getting the same tick.
         */
        BigDecimal nextPercent() {
            return new BigDecimal((float) current.getAndIncrement() / max).setScale(2, RoundingMode.DOWN);
        }
        /**
         * Same ratio as nextPercent but without advancing; used for failure messages so an error
         * does not consume a progress step.
         */
        BigDecimal currentPercent() {
            return new BigDecimal((float) current.get() / max).setScale(2, RoundingMode.DOWN);
        }
    }

    /**
     * Value of the agentUpgrade setting that selects the HTTP upgrade route instead of remote
     * shell or ansible.
     */
    private static final String AGENT_UPGRADE_HTTP = "http";
    /**
     * Value of the dockerEnv setting that turns on container mode. Several methods test
     * StringUtils.isEmpty(dockerEnv) separately, so an empty setting and a setting other than "1"
     * do not always behave alike.
     */
    private static final String DOCKER_ENV_ON = "1";
    /**
     * monitoragent ID of the master's own row. The page queries exclude it and getMasterInfo
     * selects it; it is a constant, so concatenating it into SQL adds no caller input.
     */
    private static final String NORMAL_AGENT_ID = "1";

    /**
     * Resolved from the Spring context when an instance is built, so every `new
     * MonitorAgentService()` (as getRobotVersion does) needs the application context to be up.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger log = Logger.getLogger(MonitorAgentService.class);
    private static AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Pool that runs batchUpdateAgent's CompletableFuture tasks, so their real concurrency is
     * bounded by this pool as well as by the semaphores there.
     */
    private static Executor taskExecutor = (Executor) SpringContextUtil.getBean("taskExecutor", Executor.class);
    /**
     * Staging directories under the web app root, each ending with a separator so a file name can
     * be appended directly. robotPackagePath holds agent update zips, masterAndAgentPackagePath
     * holds combined packages, dockerPackagePath and dockerPackage hold container packages, and
     * fileTmp holds per-task upload chunks.
     */
    private String robotPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateAgent" + File.separator;
    private String masterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;
    private String fileTmp = RuntimeUtil.getWebAppRootPath() + File.separator + "tempFile" + File.separator;
    private String dockerPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateDocker" + File.separator;
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;
    private String dockerPackage = RuntimeUtil.getWebAppRootPath() + File.separator + "dockerPackage" + File.separator;
    private MonitorUserRoleMapper monitorUserRoleMapper = (MonitorUserRoleMapper) SpringContextUtil.getBean(MonitorUserRoleMapper.class);
    private static MachineInfoMapper machineInfoMapper = (MachineInfoMapper) SpringContextUtil.getBean(MachineInfoMapper.class);
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = (MonitorVersionLogsMapper) SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    /**
     * Anchored regexes for the catalina.sh variable lines this service exposes. The same list is
     * the allow-list for addMonitorConfigOptions, and its order fixes the order and ids of rows
     * returned by getMonitorConfigOptions.
     */
    private static List<String> configMatch = new ArrayList<>();

    /**
     * Chunk queue for the upload in progress. It is shared by all instances and replaced when
     * chunk 0 of a new upload arrives; mergeFileUpload waits for it to drain.
     */
    public static StaticStringQueue staticStringQueue = null;

    /**
     * Upper bound for the remote `test -d` in checkMonitorDir, so a hanging shell does not block
     * an inspection thread.
     */
    private static final long CHECK_MONITOR_DIR_TIMEOUT_MS = 5000L;

    static {
        // Each pattern needs a line that starts with the variable name followed by "=", so
        // commented-out or indented assignments are not picked up.
        configMatch.add("^JAVA_HOME=.*");
        configMatch.add("^CATALINA_HOME=.*");
        configMatch.add("^CATALINA_BASE=.*");
        configMatch.add("^CATALINA_PID=.*");
        configMatch.add("^CATALINA_OPTS=.*");
        configMatch.add("^CATALINA_OUT=.*");
        configMatch.add("^CATALINA_TMPDIR=.*");
        configMatch.add("^JAVA_OPTS=.*");
    }


    public StaticStringQueue getStaticStringQueue() {
        return staticStringQueue;
    }

    public List<Map<String, Object>> getAllData() {
        // Plain listing of all agent rows, including the master row and database agents.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select ID,ip,port,agenttype,alias from monitoragent");
        return mapList;
    }

    public List<Map<String, Object>> getAllMS() {
        // One row per machine_id with its server count. LEFT JOINs keep agents without servers
        // (count 0), but machine_info is joined through server_info, so machine_name is null for
        // such agents.
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("SELECT m.ID,m.ip,m.PORT,mi.machine_name,m.agenttype,count( s.server_name ) servercount FROM monitoragent m LEFT JOIN server_info s ON s.machine_id = m.machine_id LEFT JOIN machine_info mi ON s.machine_id = mi.id GROUP BY m.machine_id");
        return mapList;
    }

    public List<Map<String, Object>> getServerInfoByServerName(String serverName) {
        if (StringUtils.isEmpty(serverName)) {
            // An empty name lists every server/agent pair joined by ip; oracle agents are excluded
            // in both branches.
            return jdbcTemplate.queryForList("select distinct  a.ip,a.ID, b.port , a.servertype from serverinfos  a  , monitoragent  b where a.ip = b.ip and b.agenttype!='oracle'");
        }
        return jdbcTemplate.queryForList("select distinct  a.ip,a.ID,  b.port , a.servertype from serverinfos  a  , monitoragent  b where a.ip = b.ip and a.servername = ? and b.agenttype!='oracle'", new Object[]{serverName});
    }

    public void getMSByIps(List<MonitorInfo> ips) {
        // Returns before building SQL, because an empty list would produce "in (  )", which is not
        // valid SQL.
        if (CollectionUtils.isEmpty(ips)) {
            return;
        }
        StringBuffer sqlStr = new StringBuffer();
        List<Object> params = new ArrayList<>();
        // One placeholder per entry, separated by commas: three entries give "in ( ? , ? , ? )",
        // with the ips bound in the same order.
        sqlStr.append("select * from monitoragent where ip in ( ");
        for (int i = 0; i < ips.size(); i++) {
            sqlStr.append("?");
            params.add(ips.get(i).getIp());
            if (ips.size() - 1 != i) {
                sqlStr.append(" , ");
            }
        }
        sqlStr.append(" ) ");
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sqlStr.toString(), params.toArray());
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> stringObjectMap : mapList) {
            // The last row wins if an ip appears twice. The cast requires the driver to return
            // monitorstatus as Integer.
            result.put((String) stringObjectMap.get("ip"), (Integer) stringObjectMap.get("monitorstatus"));

        }
        for (MonitorInfo info : ips) {
            // Entries whose ip has no row receive null, which the polling loops treat as "not yet
            // known".
            info.setMonitorStatus(result.get(info.getIp()));
        }
    }

    /**
     * Single-ip variant that writes the stored monitorstatus into nettyStatus rather than
     * monitorStatus; checkRequest reads that field. A missing row leaves nettyStatus null.
     */
    public void getMSByIp(MonitorInfo monitorInfo) {
        if (monitorInfo == null) {
            return;
        }
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from monitoragent where ip = ?", new Object[]{monitorInfo.getIp()});
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> stringObjectMap : mapList) {
            result.put((String) stringObjectMap.get("ip"), (Integer) stringObjectMap.get("monitorstatus"));

        }

        monitorInfo.setNettyStatus(result.get(monitorInfo.getIp()));
    }

    public PageInfo<MonitorInfo> getPageMS(String keyword, Integer page, Integer size) {
        StringBuffer sqlStr = new StringBuffer();
        // The WHERE on m2.enable drops agents without an enabled machine_info row even though the
        // join is a LEFT JOIN.
        sqlStr.append("select m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip where m2.enable=1");
        sqlStr.append(" and m1.id !='"+NORMAL_AGENT_ID+"' ");
        List<Object> paramList = new ArrayList<>();
        // keyword is matched against the numeric monitorstatus column, not a name; an empty
        // keyword lists every status.
        if(StringUtils.isNotEmpty(keyword)){
            sqlStr.append("and m1.monitorstatus = ? ");
            paramList.add(keyword);
        }
        Object[] param = paramList.toArray();
        // Paging is delegated to JdbcTemplateUtil; rows are mapped by loadAvgInfoRowMapper, so the
        // select list must keep the column aliases that mapper reads.
        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), param, loadAvgInfoRowMapper, page, size);
    }

    public PageInfo<MonitorInfo> getPageMSForNewContainerDeploy(String keyword, Integer page, Integer size) {
        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select m2.id as machineId,m2.is_container_deploy,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip where m2.enable=1 and ( m2.is_container_deploy is null or m2.is_container_deploy = '0' ) ");
        sqlStr.append("and m1.id !='"+NORMAL_AGENT_ID+"' ");
        List<Object> paramList = new ArrayList<>();
        if(StringUtils.isNotEmpty(keyword)){
            sqlStr.append("and m1.monitorstatus = ? ");
            paramList.add(keyword);
        }
        Object[] param = paramList.toArray();
        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), param, loadAvgInfoRowMapper, page, size);
    }

    public MonitorInfo getMasterInfo() {
        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select  m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip ");
        sqlStr.append(" where m1.id ='"+NORMAL_AGENT_ID+"' ");
        // The master is the first row of page 1 for the master ID.
        return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), null, loadAvgInfoRowMapper, 1, 10).getContent().get(0);
    }

    public Map<String, Object> getMSByIp(String ip) {
        // queryForMap requires exactly one row, so an unknown ip throws instead of returning an
        // empty map. GROUP_CONCAT folds all server names on that ip into one comma-separated
        // column.
        Map<String, Object> map = jdbcTemplate.queryForMap("select m.*,GROUP_CONCAT(s.servername) servername  from monitoragent m left join serverinfos s on m.ip = s.ip where m.ip=? and m.agenttype!='oracle' group by m.ip", new Object[]{ip});
        return map;
    }

    public Map<String, Object> getAgentDataByIp(String ip) {
        // Throws when the ip has no row or several rows. The check* methods catch this and turn it
        // into a failed item, while getRobotVersion turns it into null.
        return jdbcTemplate.queryForMap("select * from monitoragent where ip=? and agenttype!='oracle'", new Object[]{ip});

    }

    public List<Map<String, Object>> getDataByIp(String ip) {
        List<Map<String, Object>> result = null;
        try {
            // Returns null, not an empty list, when the query fails, so callers must check for
            // null.
            result = jdbcTemplate.queryForList("select * from monitoragent where ip=?", new Object[]{ip});
        } catch (Exception e) {
            log.error("不存在ip");
        }
        return result;
    }

    private boolean isMonitorAgentPort(String port) {
        return "8132".equals(port) || "9081".equals(port);
    }

    private boolean isDatabaseAgentPort(String port) {
        return "45679".equals(port);
    }

    public boolean deleteData(Map<String, Object> requestBody) {

        // The ID is sent as text; a missing ID becomes the string "null" and matches no row, so
        // the method returns false.
        int i = jdbcTemplate.update("delete from monitoragent where ID=?", new Object[]{requestBody.get("ID") + ""});
        return i > 0;

    }

    public boolean updateData(Map<String, Object> requestBody) {

        // Values go through string concatenation, so absent keys are written as the literal text
        // "null".
        int i = jdbcTemplate.update("update monitoragent set ip=?,port=? where ID=?", new Object[]{requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("ID") + ""});
        return i > 0;

    }


    public boolean updateAliasByIp(Map<String, Object> requestBody) {
        int i = jdbcTemplate.update("update monitoragent set alias=? where ip=?", new Object[]{requestBody.get("alias") + "", requestBody.get("ip") + ""});
        return i > 0;
    }

    public String updateAgentPackage(String fileName, String sourceFilePath, Boolean isMaster, Boolean masterAndRobot, Boolean isDocker) {
        // Returns null when the package is accepted and an error message for a rejected name or
        // failed move; a missing image address or an invalid zip is thrown as BaseException.
        // isDocker and isMaster are unboxed, so neither may be null.
        String packagePath = null;
        MonitorUpgradeUtils.createShell();
        if (isDocker) {
            packagePath = dockerPackagePath;
            // Container packages must contain "e-monitor-docker" and end in ".zip", and an image
            // address must be configured before anything is moved.
            if (!(fileName.contains("e-monitor-docker") && fileName.endsWith(".zip"))) {
                return "上传文件名有误,必须为：e-monitor-docker" + "XXX.zip";
            }
            String imageUrl = ContainerUtil.getImageUrl();
            if (StringUtils.isEmpty(imageUrl)) {
                throw new BaseException("500", "获取镜像地址失败，请配置镜像地址后再试");
            }
        } else {
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            // In container mode, earlier robot update zips are removed first, so only the newly
            // unpacked one remains for the file-name lookup at the end.
            if (!StringUtils.isEmpty(dockerEnv) && DOCKER_ENV_ON.equals(dockerEnv)) {
                XcShellUtils.doLinuxShell("rm -rf " + dockerPackage + "e-monitor-robot-update*.zip");
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("rm");
                cmdParam.add("-rf");
                cmdParam.add(dockerPackage + "e-monitor-robot-update*.zip");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000L, "");
            } else {
                // Non-container hosts also get the cmd scripts made executable, and the package
                // name must contain "e-monitor-update" and end in "RC.zip".
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("rm");
                cmdParam.add("-rf");
                cmdParam.add(dockerPackage + "e-monitor-robot-update*.zip");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000L, "");
                cmdParam = new ArrayList<>();
                cmdParam.add("chmod");
                cmdParam.add("777");
                cmdParam.add("-R");
                cmdParam.add(RuntimeUtil.getWebAppRootPath() + "/cmd/");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(dockerPackage), "", 600000L, "");
                packagePath = masterAndAgentPackagePath;
                if (!(fileName.contains("e-monitor-update") && fileName.endsWith("RC.zip"))) {
                    return "上传文件名有误,必须为：e-monitor-" + "XXXXRC.zip";
                }
            }
        }
        // All five staging directories are created up front, whichever branch runs, so later moves
        // and unpacks always have a parent directory.
        File dest = new File(masterAndAgentPackagePath + fileName);
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        File dest1 = new File(dockerPackagePath + fileName);
        if (!dest1.getParentFile().exists()) {
            dest1.getParentFile().mkdirs();
        }
        File dest2 = new File(robotPackagePath + fileName);
        if (!dest2.getParentFile().exists()) {
            dest2.getParentFile().mkdirs();
        }
        File dest3 = new File(masterPackagePath + fileName);
        if (!dest3.getParentFile().exists()) {
            dest3.getParentFile().mkdirs();
        }
        File dest4 = new File(dockerPackage + fileName);
        if (!dest4.getParentFile().exists()) {
            dest4.getParentFile().mkdirs();
        }
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // Container mode moves the upload into dockerPackage, unpacks it there, and records the
        // nested robot zip name for later transfers.
        if (!StringUtils.isEmpty(dockerEnv) && DOCKER_ENV_ON.equals(dockerEnv)) {

            try {
                UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", sourceFilePath, dockerPackage + fileName), new File(dockerPackage), "", 600000L, "");
            } catch (Exception e) {
                log.error("上传失败 => " + e.getMessage());
                return "上传失败";
            }
            ZipUtils.unpack(dest4, new File(dockerPackage));
            String[] splitParts = fileName.split("-");
            // The version is the fourth dash-separated part of the name:
            // "e-monitor-update-3.1.0-RC.zip" splits into e, monitor, update, 3.1.0, RC.zip,
            // giving "e-monitor-robot-update-3.1.0-RC.zip". A name with fewer parts throws
            // ArrayIndexOutOfBoundsException.
            BaseConfig.setRobotFileName("e-monitor-robot-update-" + splitParts[3] + "-RC.zip");
            return null;
        } else {
            if (isDocker) {
                try {
                    UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", sourceFilePath, dockerPackagePath + fileName), new File(dockerPackagePath), "", 600000L, "");
                } catch (Exception e) {
                    log.error("上传失败 => " + e.getMessage());
                    return "上传失败";
                }
            } else {
                try {
                    FileUtil.copyFileToOther(sourceFilePath, masterAndAgentPackagePath);
                } catch (Exception e) {
                    log.error("上传失败 => " + e.getMessage());
                    return "上传失败";
                }
            }

            // Only combined master-and-robot uploads are decrypted. The plain text is written to
            // an "AES"-prefixed file and moved back over the original name. A decryption failure
            // is only printed, so the zip check that follows decides whether the upload is
            // rejected.
            if (!isMaster && Boolean.TRUE.equals(masterAndRobot)) {
                try {
                    AESUtils.decrypt(masterAndAgentPackagePath + fileName, masterAndAgentPackagePath + "AES" + fileName);
                    UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", masterAndAgentPackagePath + "AES" + fileName, masterAndAgentPackagePath + fileName), new File(masterAndAgentPackagePath), "", 600000L, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty map from checkFileName means the zip lacks the expected entries, and
                // the upload is refused.
                Map<String, String> result = ZipBaseUtils.checkFileName(dest);
                if (result.size() == 0) {
                    throw new BaseException(500, "文件格式有误请重新检查后再试");
                }
            }
        }
        return null;
    }


    public void checkStop(List<MonitorInfo> monitors, String targetPage) {
        // Each agent gets up to three inspection rounds one second apart on a pool of ten threads.
        // A websocket message goes out only when every item reports status 0; otherwise the task
        // ends silently after the last round.
        final int retries = 3;
        final int intervalMs = 1000;
        Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
        for (MonitorInfo monitorInfo : monitors) {
            executor.execute(() -> {
                for (int attempt = 0; attempt < retries; attempt++) {
                    // A fresh item list is set each round, so only the last round's items stay
                    // attached to the MonitorInfo.
                    List<AgentCheckItem> checkItems = new ArrayList<>();
                    monitorInfo.setCheckItems(checkItems);
                    boolean allPass = true;

                    // checkNetty reads getMonitorStatus, which each round overwrites with 1 or 0
                    // below, so from the second round on the netty item follows the previous
                    // round's overall result.
                    if (!appendCheck(checkItems, checkNetty(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkCoreHttp(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkE10Http(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkAesCoder(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkRuleUpgrade(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }

                    monitorInfo.setMonitorStatus(allPass ? 1 : 0);

                    if (!checkItems.isEmpty()) {
                        boolean allZero = true;
                        for (AgentCheckItem item : checkItems) {
                            if (item.getStatus() != null && item.getStatus() != 0) {
                                allZero = false;
                                break;
                            }
                        }
                        if (allZero) {
                            monitorInfo.setMonitorStatus(MonitorStatusEnum.NOT_START.getType());
                            logger.info("Websocket发送ip :" + monitorInfo.getIp() + "未启动");
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                            return;
                        }
                    }

                    // No sleep after the final round, so an agent that never looks fully stopped
                    // costs about two seconds of waiting.
                    if (attempt < retries - 1) {
                        try {
                            Thread.sleep(intervalMs);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            });
        }
    }

    public void checkAgentStatusForMonitor(List<MonitorInfo> monitors, String targetPage) {
        // Every agent is inspected on a shared pool of ten threads, and each result is pushed over
        // the websocket as soon as it is ready. The caller returns at once without waiting.
        Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
        for (MonitorInfo monitorInfo : monitors) {
            executor.execute(() -> {
                try {
                    String robotVersion = getRobotVersion(monitorInfo.getIp());
                    if (!StringUtils.isEmpty(robotVersion)) {
                        // split takes a regex, so ".ver" means any character followed by "ver".
                        // For "3.1.0.ver2" the part before the first match, "3.1.0", is kept.
                        monitorInfo.setVersion(robotVersion.split(".ver")[0]);
                    }

                    List<AgentCheckItem> checkItems = new ArrayList<>();
                    monitorInfo.setCheckItems(checkItems);
                    boolean allPass = true;

                    if (!appendCheck(checkItems, checkNetty(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkCoreHttp(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    // nettyMarkOff: 仅在非正常状态下记录检测项（记录异常信息）
                    AgentCheckItem nettyMarkOffItem = checkNettyMarkOff(monitorInfo);
                    if (!Integer.valueOf(1).equals(nettyMarkOffItem.getStatus())) {
                        if (!appendCheck(checkItems, nettyMarkOffItem, targetPage, monitorInfo)) {
                            allPass = false;
                        }
                    }
                    if (!appendCheck(checkItems, checkE10Http(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkAesCoder(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }
                    if (!appendCheck(checkItems, checkRuleUpgrade(monitorInfo), targetPage, monitorInfo)) {
                        allPass = false;
                    }

                    // Status 1 only if every appended item returned status 1. The all-zero and
                    // machineKey branches below may replace it.
                    monitorInfo.setMonitorStatus(allPass ? 1 : 0);

                    // 当所有检测项 status=0,判定为未启动
                    if (!checkItems.isEmpty()) {
                        boolean allZero = true;
                        for (AgentCheckItem item : checkItems) {
                            if (item.getStatus() != null && item.getStatus() != 0) {
                                allZero = false;
                                break;
                            }
                        }
                        if (allZero) {
                            // 第一层: 代理目录是否存在
                            AgentCheckItem dirItem = checkMonitorDir(monitorInfo);
                            if (dirItem == null) {
                                // 第二层: 7070 端口是否有响应
                                boolean port7070Alive = checkAgentPort7070(monitorInfo);
                                if (port7070Alive) {
                                    // 7070 端口探活成功,判定为失联
                                    monitorInfo.setMonitorStatus(MonitorStatusEnum.OUT_CONTACT.getType());
                                } else {
                                    // 7070 端口也探不到,判定为未启动
                                    monitorInfo.setMonitorStatus(MonitorStatusEnum.NOT_START.getType());
                                }
                            } else {
                                // A missing directory is added as an extra item, and monitorStatus
                                // stays 0 from the line above.
                                checkItems.add(dirItem);
                            }
                        } else if (!allPass && MachineKeyErrorManager.getInstance().isErrorIp(monitorInfo.getIp())) {
                            // machineKey 校验失败时只保留该检测项
                            checkItems.clear();
                            // A partial failure on an ip flagged by MachineKeyErrorManager hides
                            // the other items behind one explanatory item and reports the agent as
                            // out of contact.
                            checkItems.add(AgentCheckItem.builder()
                                    .key("machineKey")
                                    .name("机器码校验失败")
                                    .status(0)
                                    .message("代理机器码(MACHINE_KEY)校验失败，无法加入集群")
                                    .build());
                            monitorInfo.setMonitorStatus(MonitorStatusEnum.OUT_CONTACT.getType());
                        }
                    }

                    logger.info("代理巡检完成 ip:" + monitorInfo.getIp() + " monitorStatus:" + monitorInfo.getMonitorStatus());
                    // Sent whether the checks passed or failed. Only an exception thrown in this
                    // task skips the message, and that exception is logged.
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                } catch (Exception e) {
                    logger.error("checkAgentStatusForMonitor 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
                }
            });
        }
    }

    /**
     * 将 AgentCheckItem 添加到列表,并返回其 status 是否为 1
     */
    private boolean appendCheck(List<AgentCheckItem> checkItems, AgentCheckItem item, String targetPage, MonitorInfo monitorInfo) {
        // The item is always added, even when failing. Only status exactly 1 counts as a pass, so
        // null and 0 both fail.
        checkItems.add(item);
        return Integer.valueOf(1).equals(item.getStatus());
    }

    /**
     * 检测代理目录是否存在（带 5s 超时）
     * @return 如目录不存在,返回 monitorDir 检测项;否则返回 null(未判出结论)
     */
    private AgentCheckItem checkMonitorDir(MonitorInfo monitorInfo) {
        // Windows masters and agents without a recorded directory give no verdict (null), so the
        // caller moves on to the port probe.
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        String monitorDir = monitorInfo.getMonitorDir();
        if (StringUtils.isEmpty(monitorDir)) {
            return null;
        }
        // Runs on the agent host and prints one marker word, so the answer does not depend on the
        // shell's exit code.
        String script = "test -d \"" + monitorDir + "\" && echo EXIST || echo NOTEXIST";
        String output = null;
        Future<String> future = null;
        try {
            // Submitted to a separate pool so the five-second limit can be enforced with
            // future.get. On timeout the task is cancelled with interruption.
            future = ExecutorFactory.getCachedThreadPool("checkMonitorDir").submit(() -> {
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(monitorInfo.getIp(), script);
                return result == null ? null : result.getResult();
            });
            output = future.get(CHECK_MONITOR_DIR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            if (future != null) future.cancel(true);
            logger.error("checkMonitorDir 检测超时 ip:" + monitorInfo.getIp());
            return null;
        } catch (Exception e) {
            logger.error("checkMonitorDir 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return null;
        }
        if (StringUtils.isEmpty(output)) {
            return null;
        }
        // The test looks for "NOTEXIST" on purpose: "EXIST" is a substring of both markers and
        // would match either answer. Empty or null output is treated as no verdict.
        if (output.contains("NOTEXIST")) {
            return AgentCheckItem.builder()
                    .key("monitorDir")
                    .name("代理路径不存在")
                    .status(0)
                    .message("请检查代理路径: " + monitorDir + " 是否存在")
                    .build();
        }
        return null;
    }

    /**
     * 探活代理 7070 端口（用于区分未启动/失联）
     * @return true 表示端口有响应,判为失联;false 表示探不到,判为未启动
     */
    private boolean checkAgentPort7070(MonitorInfo monitorInfo) {
        try {
            // Any positive status counts, so even a 404 or 500 from port 7070 shows that something
            // is listening there. The two 3000 arguments are passed as this call's timeouts.
            int code = HttpClient.getStautsForGet("http://" + monitorInfo.getIp() + ":7070/robot/health", "utf-8", 3000, 3000);
            return code > 0;
        } catch (Exception e) {
            logger.error("checkAgentPort7070 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return false;
        }
    }

    private AgentCheckItem checkNetty(MonitorInfo monitorInfo) {
        // Uses the MonitorInfo's current monitorStatus (the stored monitorstatus from the page
        // row) rather than any live probe.
        boolean ok = NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus());
        return AgentCheckItem.builder()
                .key("netty")
                .name("Netty 连接")
                .status(ok ? 1 : 0)
                .message(ok ? null : "Netty 失联")
                .build();
    }

    private AgentCheckItem checkCoreHttp(MonitorInfo monitorInfo) {
        try {
            // The agent's HTTP port is looked up from monitoragent on every call. A missing row
            // throws and lands in the catch below as a failed item.
            Map<String, Object> monitoragent = getAgentDataByIp(monitorInfo.getIp());
            int code = HttpClient.getStautsForGet(
                    "http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robot/health",
                    "utf-8", 3000, 3000);
            // Only 200 passes; the status code is included in the message so a 404 or 503 can be
            // told apart.
            boolean ok = code == 200;
            return AgentCheckItem.builder()
                    .key("coreHttp")
                    .name("代理服务状态")
                    .status(ok ? 1 : 0)
                    .message(ok ? null : "代理 Core 失联，HTTP 状态码:" + code)
                    .build();
        } catch (Exception e) {
            logger.error("checkCoreHttp 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return AgentCheckItem.builder()
                    .key("coreHttp")
                    .name("代理服务状态")
                    .status(0)
                    .message("代理 Core 失联：" + e.getMessage())
                    .build();
        }
    }

    private AgentCheckItem checkNettyMarkOff(MonitorInfo monitorInfo) {
        try {
            Map<String, Object> monitoragent = getAgentDataByIp(monitorInfo.getIp());
            Map<String, Object> map = HttpClient.doGetAndTimeOut(
                    "http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/nettyMarkOff.json",
                    "utf-8", "9999", 3000);
            // A 404 means the marker file is absent, which is the normal case. The casts assume
            // doGetAndTimeOut returns the code as Integer and the content as String.
            if ((int) map.get("code") == 404) {
                return AgentCheckItem.builder()
                        .key("nettyMarkOff")
                        .name("代理正常")
                        .status(1)
                        .message(null)
                        .build();
            }
            if ((int) map.get("code") == 200) {
                String content = (String) map.get("content");
                if (StringUtils.isNotEmpty(content)) {
                    Map<String, Object> resultMap = JsonUtil.toObjectMap(content);
                    String nettyMarkOff = (String) resultMap.get("nettyMarkOff");
                    // Only an explicit nettyMarkOff of "1" yields status 0. Any other response,
                    // empty content, or an exception gives status 1, so checkAgentStatusForMonitor
                    // adds this item only when the agent was deregistered.
                    if ("1".equals(nettyMarkOff)) {
                        return AgentCheckItem.builder()
                                .key("nettyMarkOff")
                                .name("代理已被注销")
                                .status(0)
                                .message("代理已被注销，Netty 连接被标记为关闭")
                                .build();
                    }
                }
            }
            return AgentCheckItem.builder()
                    .key("nettyMarkOff")
                    .name("代理正常")
                    .status(1)
                    .message(null)
                    .build();
        } catch (Exception e) {
            logger.error("checkNettyMarkOff 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return AgentCheckItem.builder()
                    .key("nettyMarkOff")
                    .name("代理已被注销")
                    .status(1)
                    .message(null)
                    .build();
        }
    }

    private AgentCheckItem checkE10Http(MonitorInfo monitorInfo) {
        try {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> monitoragent = getAgentDataByIp(monitorInfo.getIp());
            map = HttpClient.doGetAndTimeOut(
                    "http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robotHttpHealth.json",
                    "utf-8", "9999", 3000);
            // Any HTTP code other than 200 fails without a message; an exception fails with the
            // exception text.
            if ((int) map.get("code") == 200) {
                return AgentCheckItem.builder()
                        .key("e10")
                        .name("E10 规则包")
                        .status(1)
                        .message(null)
                        .build();
            }
            return AgentCheckItem.builder()
                    .key("e10")
                    .name("E10 规则包")
                    .status(0)
                    .message(null)
                    .build();
        } catch (Exception e) {
            logger.error("checkE10Http 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return AgentCheckItem.builder()
                    .key("e10")
                    .name("E10 规则包")
                    .status(0)
                    .message("E10 规则包异常：" + e.getMessage())
                    .build();
        }
    }

    private AgentCheckItem checkAesCoder(MonitorInfo monitorInfo) {
        try {
            Map<String, Object> req = new HashMap<>();
            req.put("test", "test");
            // Sends a throwaway payload through doPostSecurity, so a readable reply shows that
            // both sides process the request round trip. Only a reply whose status is the Integer
            // 1 passes.
            String respon = HttpClient.doPostSecurity("robotCheckE10", "e-monitor-robot-e10", monitorInfo.getIp(), req, 21600000, 15000);
            Map<String, Object> resmap = JsonUtil.toObjectMap(respon);
            Integer status = resmap == null ? null : (Integer) resmap.get("status");
            boolean ok = Integer.valueOf(1).equals(status);
            return AgentCheckItem.builder()
                    .key("aes")
                    .name("AES 加密项")
                    .status(ok ? 1 : 0)
                    .message(ok ? null : "AES 加密项异常")
                    .build();
        } catch (Exception e) {
            logger.error("checkAesCoder 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return AgentCheckItem.builder()
                    .key("aes")
                    .name("AES 加密项")
                    .status(0)
                    .message("AES 加密项异常：" + e.getMessage())
                    .build();
        }
    }

    private AgentCheckItem checkRuleUpgrade(MonitorInfo monitorInfo) {
        try {
            Map<String, Object> req = new HashMap<>();
            String respon = HttpClient.doPostSecurity("toolupgrade_upgradeHealth", "e-monitor-robot-upgrade", monitorInfo.getIp(), req, 3600000, 60000);
            JSONObject obj = JSON.parseObject(respon);
            // status is turned into text, so both a numeric 1 and the string "1" pass. A reply
            // without status becomes "null" and fails.
            String status = obj == null ? null : obj.get("status") + "";
            boolean ok = "1".equals(status);
            return AgentCheckItem.builder()
                    .key("ruleUpgrade")
                    .name("Upgrade规则包")
                    .status(ok ? 1 : 0)
                    .message(ok ? null : "Upgrade规则包异常")
                    .build();
        } catch (Exception e) {
            logger.error("checkRuleUpgrade 异常 ip:" + monitorInfo.getIp() + " " + e.getMessage());
            return AgentCheckItem.builder()
                    .key("ruleUpgrade")
                    .name("Upgrade规则包")
                    .status(0)
                    .message("Upgrade规则包异常：" + e.getMessage())
                    .build();
        }
    }

    public static String getRobotVersion(String ip) {

        // A new client per call, closed in the outer finally; the response has its own finally, so
        // both are released on every path.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            MonitorAgentService service = new MonitorAgentService();
            // A throwaway instance is the only way for this static method to reach jdbcTemplate;
            // it needs the Spring context and a monitoragent row for the ip.
            Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
            HttpGet httpGet = new HttpGet("http://" + ip + ":" + monitoragent.get("port") + "/version.json");
            // One-second connect and read limits keep a dead agent from stalling the inspection
            // thread that called this.
            httpGet.setConfig(RequestConfig.custom().setSocketTimeout(1000).setConnectTimeout(1000).build());
            CloseableHttpResponse response = httpclient.execute(httpGet);
            try {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("code", response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String respContent = EntityUtils.toString(httpEntity, Charset.forName("utf-8"));
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode jsonNode = objectMapper.readTree(respContent);
                    // Returns the "message" field of version.json on HTTP 200. A non-200 reply, an
                    // exception, or a missing field (NullPointerException caught below) all give
                    // null.
                    String version = jsonNode.get("message").asText();
                    return version;
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
            }
        }
        return null;
    }


    public void checkStartForMonitor(List<MonitorInfo> monitorInfos, String targetPage) {
            // Each agent is polled on a pool of ten threads by checkMonitorStatus; the caller is
            // not blocked and gets results only via the websocket.
            Executor executor = ExecutorFactory.getFixedThreadPool("checkAgentStatus", 10);
            for (MonitorInfo monitorInfo : monitorInfos) {
                executor.execute(() -> {
                    try {
                        checkMonitorStatus(targetPage, monitorInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
            }

    }

    public void checkRequest(BatchAgentReq batchAgentReq, Integer requestStatus) {
        // Filters the request's server list in place, so the caller's list is changed.
        // requestStatus is compared after unboxing and must not be null.
        List<BatchAgentDTO> server = batchAgentReq.getServer();

        Iterator<BatchAgentDTO> iterator = server.iterator();

        while (iterator.hasNext()) {
            BatchAgentDTO batchAgentDTO = iterator.next();
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setIp(batchAgentDTO.getIp());

            getMSByIp(monitorInfo);
            // A healthy netty link makes most requests pointless, so the entry is dropped unless
            // the request is starting, stopping or checking. The more costly remote probe below
            // runs only for entries that pass this test.
            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getNettyStatus()) && requestStatus != STATUS_STARTING && requestStatus != STATUS_STOPPING && requestStatus != STATUS_CHECKING) {
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤正常");
                continue;
            }
            // checkWebsocket runs a remote shell command per agent, so this loop takes as long as
            // the slowest hosts one after another.
            Integer monitorStatus = checkWebsocket(monitorInfo);
            // Out-of-contact agents stay only for start or stop requests; not-started agents stay
            // only for stop or check requests; agents whose probe failed are always dropped.
            if (MonitorStatusEnum.OUT_CONTACT.getType().equals(monitorStatus) && requestStatus != STATUS_STARTING && requestStatus != STATUS_STOPPING) {
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤失联");
                continue;
            } else if (MonitorStatusEnum.NOT_START.getType().equals(monitorStatus) && requestStatus != STATUS_STOP && requestStatus != STATUS_CHECKING) {
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤未启动");
                continue;
            } else if (MonitorStatusEnum.ERROR.getType().equals(monitorStatus)) {
                iterator.remove();
                logger.info("Websocket发送ip :" + JSONObject.toJSONString(monitorInfo) + "检查状态:过滤异常");
            }
        }
        logger.info("Websocket发送检查状态:过滤后的ip集合：" + JSONObject.toJSONString(batchAgentReq));

    }

    private void checkMonitorStatus(String targetPage, MonitorInfo monitorInfo) {
        // Up to ten polls three seconds apart, about thirty seconds in total. Each poll rereads
        // the stored monitorstatus through getMSByIps.
        for (int i = 0; i < 10; i++) {
            List<MonitorInfo> monInfo = new ArrayList<>();
            monInfo.add(monitorInfo);
            getMSByIps(monInfo);
            // A netty-normal stored status is converted to MonitorStatusEnum.NORML before sending,
            // because the page expects the monitor enum, not the netty one.
            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())) {
                monitorInfo.setMonitorStatus(MonitorStatusEnum.NORML.getType());
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                logger.info("Websocket发送正常情况：" + JSONObject.toJSONString(monitorInfo));
                break;
            }
            // Intermediate states other than out of contact are pushed on every poll so the page
            // can show progress.
            if (!MonitorStatusEnum.OUT_CONTACT.getType().equals(monitorInfo.getMonitorStatus())) {
                logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
            }

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs after the loop whether it ended by break or by running out, so a successful start
        // sends the normal status twice.
        logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
        SendWsProcessor.getInstance().sendWebsocket(targetPage, "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
    }

    public Integer checkWebsocket(MonitorInfo monitorInfo) {
        String ip = monitorInfo.getIp();
        // cpShell is filled once per ip and shared across all callers, which is why a
        // ConcurrentHashMap is used.
        if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
            cpShell.put(ip, cpShell(ip));
        }
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        // Non-Tomcat deployments ask lsof whether anything holds the agent port. Empty output
        // after removing the login banner means not started; any other output is taken as a
        // process that is running but not connected.
        if (!PlatformConfigHelper.isTomcat()) {
            Map<String, Object> monitoragent = getAgentDataByIp(ip);
            String chmodCommond = "lsof -i :" + monitoragent.get("port");
            new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell2(ip, chmodCommond, "monitorPid");
            String msg = (String) resultChmodMap.get("msg");
            // The SSH banner text is stripped first so a banner alone does not count as lsof
            // output.
            String result = msg.replaceAll("Authorized users only. All activities may be monitored and reported.", "");
            if (StringUtils.isEmpty(result)) {
                return MonitorStatusEnum.NOT_START.getType();
            } else {
                monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
                return MonitorStatusEnum.OUT_CONTACT.getType();
            }
        }
        // Tomcat deployments run the agent's monitorPid.sh. A successful run with output means a
        // process exists, so the agent is out of contact; a successful run without output means
        // not started.
        String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
        new CreateServerService();
        Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell2(ip, chmodCommond, "monitorPid");
        if ((boolean) resultChmodMap.get("success")) {
            if (resultChmodMap.get("msg") != null && !StringUtils.isEmpty((String) resultChmodMap.get("msg"))) {
                monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
                return MonitorStatusEnum.OUT_CONTACT.getType();
            }
            return MonitorStatusEnum.NOT_START.getType();
        } else {
            monitorInfo.setErrorMessage((String) resultChmodMap.get("msg"));
            String dockerEnv = SystemSetting.getProperty("dockerEnv");
            if (!StringUtils.isEmpty(dockerEnv) && DOCKER_ENV_ON.equals(dockerEnv)) {
                HashMap<String, String> serverInfo = new HashMap<>();
                try {
                    serverInfo = XcShellUtils.getServerInfo(ip);
                } catch (Exception e) {
                    return MonitorStatusEnum.ERROR.getType();
                }
                boolean b = ServerMachineDetUtil.checkServerLogin(ip, serverInfo.get("user"), serverInfo.get("pass"), serverInfo.get("port"));
                if (!b) {
                    UpdateWrapper<MachineInfo> updateAgent = new UpdateWrapper<>();
                    updateAgent.eq("ip", ip);
                    machineInfoMapper.update(MachineInfo.builder().deleted(1).build(), updateAgent);
                    System.out.println("容器化移除：" + ip);
                    deleteAgentMachineIp(DeleteAgentMachineIp.builder().ip(ip).build());
                } else {
                    System.out.println("容器化移除失败：ssh畅通" + ip);
                }
            }
            // Reached in every failed-run case, whether or not the container cleanup removed the
            // machine.
            return MonitorStatusEnum.ERROR.getType();

        }
    }

    public List<Map<String, Object>> checkAgentStatus() {
        // Returns the full list at once; each entry's agentStatus arrives later over the
        // "agentSocket" page. The index field lets the page match each message to its row.
        List<Map<String, Object>> agents = getAllMS();
        Executor executor = ExecutorFactory.getCachedThreadPool("checkAgentStatus");
        for (int i = 0; i < agents.size(); i++) {
            Map<String, Object> map = agents.get(i);
            int finalI = i;
            executor.execute(() -> {
                try {
                    String ip = map.get("ip") + "";
                    if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                        cpShell.put(ip, cpShell(ip));
                    }
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                    ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                    String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
                    new CreateServerService();
                    Map<String, Object> resultChmodMap = CreateServerService.remoteExeShellForShell(ip, chmodCommond, "monitorPid");
                    boolean success = (boolean) resultChmodMap.get("success");
                    if (success) {
                        String msg = resultChmodMap.get("msg") + "";
                        // No output from monitorPid.sh means no agent process. With output, a
                        // STATUS call separates a live agent (any reply) from a lost one (null
                        // reply).
                        if ("".equalsIgnoreCase(msg)) {
                            map.put("agentStatus", "未启动");
                        } else {
                            String respon = HttpClient.doPostSecurity("STATUS", "e-monitor-robot-e10", ip, new HashMap());
                            map.put("agentStatus", respon == null ? "失联" : "正常");
                        }
                    } else {
                        map.put("agentStatus", "检测异常");
                    }
                    map.put("index", finalI);
                    SendWsProcessor.getInstance().sendWebsocket("agentSocket", "agentStatus", WebsocetRsStatus.SUCCESS, map);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }

        return agents;
    }

    public String batchUnregister(List<Map<String, Object>> agents) {
        // Runs agents one after another: the progress message shows (i+1)/n, then the agent is
        // logged out on the master side and its stop.sh runs. The method always returns "1",
        // whatever the remote results.
        for (int i = 0; i < agents.size(); i++) {
            Map<String, Object> agent = agents.get(i);
            String ip = agent.get("ip") + "";
            if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            Map<String, Object> rq = new HashMap<>();
            rq.put("machineId", MachineInfoManager.getInstance().getMachineIdByIp(agent.get("ip") + ""));
            SendWsProcessor.getInstance().sendWebsocket("agentSocket", "batchUnregister", WebsocetRsStatus.LOADING, "正在注销代理，ip:" + agent.get("ip") + "(" + (i + 1) + "/" + agents.size() + ")");
            new CreateServerService().rcLogoutServer(rq);
            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
        }
        return "1";
    }

    /**
     * 启动代理
     */
    public String startAgent(String ip) {
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        // Permission fixes are best effort; a failure is printed and the start attempt still goes
        // ahead.
        try {
            String chmodCommond = "chmod -R 775 " + monitorDir + "/app/shell";
            new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            String chmodCommond = "chmod -R 775 " + monitorDir + "/bin";
            new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");

        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (PlatformConfigHelper.isTomcat()) {
            // nohup with & lets the remote session end without killing the agent. Without ansible,
            // the command is wrapped in `bash -l -c` so a login shell first loads the user's
            // profile environment.
            String chmodCommond = "nohup bash " + monitorDir + "bin/startup.sh &";
            if (!PlatformConfigHelper.withAnsible) {
                chmodCommond = "bash -l -c '" + chmodCommond + "'";
            }
            new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "startAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            if (!success) {
                return "0";
            } else {

                return "1";
            }
        } else {
            String chmodCommond = "nohup " + monitorDir + "/robotstart.sh &";
            // Non-Tomcat agents are started by the middleware-specific script from
            // MiddlewareContext, run inside monitorDir; "1" or "0" reflects only whether that
            // remote command succeeded.
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + monitorDir + ";" + MiddlewareContext.getRobotStartSh() + "|tail -1");
            if (!result.isSuccess()) {
                return "0";
            } else {
                return "1";
            }
        }
    }

    public MonitorInfo startAgentAndWait(String ip) {
        // A failed launch command returns at once. Otherwise the stored status is polled up to 15
        // times four seconds apart, about a minute in total.
        String startResult = startAgent(ip);

        if ("0".equals(startResult)) {
            return MonitorInfo.builder()
                    .ip(ip)
                    .monitorStatus(0)
                    .message("代理启动失败，请检查账号密码后再试")
                    .build();
        }

        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored so the calling thread still sees the interruption
                // after this timeout result is returned.
                return MonitorInfo.builder().ip(ip).monitorStatus(0).message("启动超时").build();
            }

            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setIp(ip);
            List<MonitorInfo> monitorInfos = Collections.singletonList(monitorInfo);
            getMSByIps(monitorInfos);

            if (monitorInfo.getMonitorStatus() != null && monitorInfo.getMonitorStatus() == MonitorStatusEnum.NORML.getType()) {
                return MonitorInfo.builder()
                        .ip(ip)
                        .monitorStatus(1)
                        .message("启动成功")
                        .build();
            }
        }

        return MonitorInfo.builder()
                .ip(ip)
                .monitorStatus(0)
                .message("启动超时")
                .build();
    }

    /**
     * 清理 lib 目录下的无用 jar 包
     */
    public String clearLib(String ip) {
        // The path is passed through XcUtils.transToDomainsPath first, so the cmd and lib paths
        // below use the converted directory.
        String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(ip));
        try {
            String chmodCommond = "chmod -R 775 " + monitorDir + "/app/cmd";
            new CreateServerService();
            CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");

        } catch (Throwable e) {
            e.printStackTrace();
        }
        //去掉一些没有用的jar包,app/WEB-INF/lib 目录
        String chmodCommond = monitorDir + "/app/cmd/clean_small_jars.sh  " + monitorDir + "/app/WEB-INF/lib";
        // On Tomcat the remote result is not used and "1" is always returned; on other platforms
        // the return value reflects the remote command.
        if (PlatformConfigHelper.isTomcat()) {
            new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "startAgent");
            ((Boolean) resultChmodMap.get("success")).booleanValue();
            return "1";
        } else {
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, chmodCommond);
            if (!result.isSuccess()) {
                return "0";
            } else {
                return "1";
            }
        }
    }

    public List<MonitorInfo> batchStartAgent(BatchAgentReq data) {
        List<MonitorInfo> monitorInfos = new ArrayList<>();
        // Launch commands run one agent at a time, each preceded by a "starting" websocket
        // message, so the page shows progress before the slower polling phase.
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();
            if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setIp(ip);
            monitorInfo.setMessage("启动中...");
            SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
            logger.info("Websocket发送：" + JSONObject.toJSONString(monitorInfo));
            Map<String, Object> startAgent = new HashMap<>();
            if (PlatformConfigHelper.isTomcat()) {
                String chmodCommond = "nohup bash " + monitorDir + "bin/startup.sh &";
                if (!PlatformConfigHelper.withAnsible) {
                    chmodCommond = "bash -l -c '" + chmodCommond + "'";
                }
                new CreateServerService();
                startAgent = CreateServerService.remoteExeShell(ip + "", chmodCommond, "startAgent");
            } else {
                String chmodCommond = "nohup " + monitorDir + "/robotstart.sh &";
                if (!PlatformConfigHelper.withAnsible) {
                    chmodCommond = "bash -l -c '" + chmodCommond + "'";
                }
                new CreateServerService();
                startAgent = CreateServerService.remoteExeShell(ip + "", chmodCommond, "startAgent");
            }
            // A failed launch is recorded with status 0. A successful one gets status 1 for now,
            // and the polling below confirms or withdraws it.
            if (!(boolean) startAgent.get("success")) {
                monitorInfos.add(MonitorInfo.builder()
                        .ip(ip)
                        .monitorStatus(0)
                        .message("代理启动失败，请检查账号密码后再试")
                        .build());
            } else {

                monitorInfos.add(MonitorInfo.builder().ip(data.getServer().get(i).getIp()).monitorStatus(1).build());

            }
        }

        // 发现启动阶段失败,直接返回,不再轮询
        boolean hasFailure = monitorInfos.stream().anyMatch(m -> m.getMonitorStatus() != null && m.getMonitorStatus() == 0);
        // If any launch failed, polling is skipped for the whole batch. The successful entries are
        // returned with status 1 and no message.
        if (hasFailure) {
            return monitorInfos;
        }

        // Starts the per-agent websocket polling in the background; the loop below confirms health
        // separately for the return value.
        checkStartForMonitor(monitorInfos, data.getTargetPage());

        long startTime = System.currentTimeMillis();
        long timeoutMs = 60 * 1000L;
        Set<String> healthyIps = new HashSet<>();
        // Polls the stored status every two seconds for at most sixty seconds. Only ips not yet
        // healthy are rechecked, and the loop ends early once all are healthy.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            List<MonitorInfo> checkList = new ArrayList<>();
            for (MonitorInfo info : monitorInfos) {
                if (!healthyIps.contains(info.getIp())) {
                    MonitorInfo mi = new MonitorInfo();
                    mi.setIp(info.getIp());
                    checkList.add(mi);
                }
            }
            if (checkList.isEmpty()) {
                break;
            }
            getMSByIps(checkList);
            for (MonitorInfo mi : checkList) {
                // Only the normal status counts as started. A missing row gives null and keeps the
                // ip pending until the time runs out.
                if (mi.getMonitorStatus() != null && mi.getMonitorStatus() == MonitorStatusEnum.NORML.getType()) {
                    healthyIps.add(mi.getIp());
                }
            }

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Entries never seen healthy are downgraded to status 0 with a timeout message, even
        // though their launch command succeeded.
        for (MonitorInfo info : monitorInfos) {
            if (healthyIps.contains(info.getIp())) {
                info.setMessage("启动成功");
            } else {
                info.setMonitorStatus(0);
                info.setMessage("启动超时");
            }
        }

        return monitorInfos;
    }



    public List<MonitorInfo> batchStopAgent(BatchAgentReq data) {
        List<MonitorInfo> monitorInfos = new ArrayList<>();
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();

            if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);

            SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在停止代理").build());
            Map<String, Object> stringObjectMap = new HashMap<>();
            if (PlatformConfigHelper.isTomcat()) {
                String chmodCommond = "bash " + monitorDir + "/stop.sh";
                new CreateServerService();
                stringObjectMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
            } else {
                String chmodCommond = "bash " + monitorDir + "/robotstop.sh";
                new CreateServerService();
                stringObjectMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
            }
            if (!(boolean) stringObjectMap.get("success")) {
                monitorInfos.add(MonitorInfo.builder()
                        .ip(ip)
                        .monitorStatus(0)
                        .message("代理停止失败，请检查账号密码后再试")
                        .build());
            } else {
                monitorInfos.add(MonitorInfo.builder().ip(data.getServer().get(i).getIp()).monitorStatus(1).build());
            }
        }

        boolean hasFailure = monitorInfos.stream().anyMatch(m -> m.getMonitorStatus() != null && m.getMonitorStatus() == 0);
        if (hasFailure) {
            return monitorInfos;
        }

        // Starts background inspection rounds for the page, which only report agents that look
        // fully stopped; the loop below confirms the stop for the return value.
        checkStop(monitorInfos, data.getTargetPage());

        final long TIMEOUT_MS = 10 * 1000L;
        long startTime = System.currentTimeMillis();
        Set<String> stoppedIps = new HashSet<>();
        // Polls every two seconds for at most ten seconds. Any non-null status other than normal
        // counts as stopped, while a missing row (null) never does.
        while (System.currentTimeMillis() - startTime < TIMEOUT_MS) {
            List<MonitorInfo> checkList = new ArrayList<>();
            for (MonitorInfo info : monitorInfos) {
                if (!stoppedIps.contains(info.getIp())) {
                    MonitorInfo mi = new MonitorInfo();
                    mi.setIp(info.getIp());
                    checkList.add(mi);
                }
            }
            if (checkList.isEmpty()) {
                break;
            }
            getMSByIps(checkList);
            for (MonitorInfo mi : checkList) {
                if (mi.getMonitorStatus() != null && mi.getMonitorStatus() != MonitorStatusEnum.NORML.getType()) {
                    stoppedIps.add(mi.getIp());
                }
            }

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        for (MonitorInfo info : monitorInfos) {
            if (stoppedIps.contains(info.getIp())) {
                // The stored status is set to 0 for confirmed stops, so lists show the agent as
                // stopped without waiting for the agent side to update it.
                jdbcTemplate.update("update monitoragent set monitorstatus=? where ip=?", new Object[]{0, info.getIp()});
                info.setMessage("停止成功");
            } else {
                info.setMonitorStatus(0);
                info.setMessage("停止超时");
            }
        }
        return monitorInfos;
    }

    public List<MonitorInfo> batchReStartAgent(BatchAgentReq data) {
        // Stops run in parallel on a pool of ten threads. Failures are gathered in a concurrent
        // set because several tasks add to it at once.
        Executor executor = ExecutorFactory.getFixedThreadPool("batchReStartAgent", 10);
        Set<String> stopFailedIps = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < data.getServer().size(); i++) {
            String ip = data.getServer().get(i).getIp();
            Integer finalI = i;
            executor.execute(() -> {
                List<MonitorInfo> monitorInfos = new ArrayList<>();
                monitorInfos.add(MonitorInfo.builder().ip(ip).build());
                try {
                    if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                        cpShell.put(ip, cpShell(ip));
                    }
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                    SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在停止代理...").build());
                    String chmodCommond = "";
                    if (PlatformConfigHelper.isTomcat()) {
                        chmodCommond = "bash " + monitorDir + "/stop.sh";
                    } else {
                        chmodCommond = "bash " + monitorDir + "/robotstop.sh";
                    }
                    new CreateServerService();
                    Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip + "", chmodCommond, "stopAgent");
                    if (!(boolean) resultChmodMap.get("success")) {
                        // A failed stop is reported to the page as not started and the ip is left
                        // out of the later start.
                        stopFailedIps.add(ip);
                        MonitorInfo monitorInfo = new MonitorInfo();
                        monitorInfo.setIp(ip);
                        monitorInfo.setMonitorStatus(MonitorStatusEnum.NOT_START.getType());
                        logger.info("Websocket发送ip :" + monitorInfo.getIp() + "检测异常");
                        SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "agentStatus", WebsocetRsStatus.SUCCESS, monitorInfo);
                    } else {
                        logger.info("Websocket发送ip :正在停止代理...");
                        SendWsProcessor.getInstance().sendWebsocket(data.getTargetPage(), "batchStartAgent", WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在停止代理...").build());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            });
        }
        // The stop tasks are not joined. After this fixed three-second wait, stops still running
        // are treated as successful and their ips go on to the start phase.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<MonitorInfo> failedResults = new ArrayList<>();
        if (!stopFailedIps.isEmpty()) {
            // The request's own server list is trimmed, so batchStartAgent below sees only ips
            // whose stop did not fail.
            data.getServer().removeIf(s -> stopFailedIps.contains(s.getIp()));
            for (String ip : stopFailedIps) {
                failedResults.add(MonitorInfo.builder()
                        .ip(ip)
                        .monitorStatus(0)
                        .message("代理停止失败，请检查账号密码后再试")
                        .build());
            }
        }
        // A further five-second pause gives stopped agents time to exit before they are started
        // again. An interrupt here is rethrown as RuntimeException.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        List<MonitorInfo> startResults = batchStartAgent(data);

        List<MonitorInfo> result = new ArrayList<>();
        // Stop failures come first in the result, followed by the start results for the remaining
        // ips.
        result.addAll(failedResults);
        result.addAll(startResults);
        return result;
    }

    public String stopAgent(String ip) {
        if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
            cpShell.put(ip, cpShell(ip));
        }


        // stop.sh for Tomcat and robotstop.sh otherwise; "1" or "0" reflects only whether the
        // remote command succeeded, not whether the process ended.
        if (PlatformConfigHelper.isTomcat()) {
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);

            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            if (!success) {
                return "0";
            } else {
                return "1";
            }
        } else {
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            LogUtil.writeLog("upgradeMonitor", "", ip + "停服务 monitorDir " + monitorDir);
            String chmodCommond = "bash " + monitorDir + "/robotstop.sh";
            new CreateServerService();
            Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
            boolean success = (boolean) resultChmodMap.get("success");
            if (!success) {
                return "0";
            } else {
                return "1";
            }
        }
    }

    public String checkAgentStartStatus(String ip) {
        if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
            cpShell.put(ip, cpShell(ip));
        }
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        // Returns "1" whenever monitorPid.sh ran, whatever it printed, so this shows that the
        // shell is reachable rather than that the agent is running.
        String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
        new CreateServerService();
        Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "stopAgent");
        boolean success = (boolean) resultChmodMap.get("success");
        if (!success) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Per-ip flag filled lazily by every remote-operation method; it is static and concurrent
     * because pool threads read and write it.
     */
    public static Map<String, Boolean> cpShell = new ConcurrentHashMap<>();
    /**
     * Websocket data type under which upgrade progress messages from checkAgent, updateAgent and
     * batchUpdateAgent are sent.
     */
    private String dataType = "updateAgent";

    public boolean cpShell(String ip) {
        String fileName = "monitorPid.sh";
        String s = "stop.sh";
        return true;
    }


    /**
     * 把 ansible 上的脚本文件传到代理目录
     */
    public void moveFileToAgent(String ip, String fileName) {
        String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
        // The source path is E_MONITOR_ROOT_PATH/e-monitor-robot/ plus fileName; the argument
        // string uses ansible-style key=value pairs with root ownership and mode 0755.
        String robotSrc = String.format("%s%se-monitor-robot%s"+fileName, AnsibleConfig.E_MONITOR_ROOT_PATH, File.separator, File.separator);
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir);
        new CreateServerService().remoteTransFile(ip, "root", robotSrc, param, monitorDir);
    }

    public String findAgentZip() {
        // Three kinds of answer: "" when the directory is missing, the newest file whose name
        // contains "e-monitor-robot-update", or a prompt text when none matches. Callers must tell
        // the prompt apart from a file name.
        File dest = new File(robotPackagePath);
        if (!dest.exists()) {
            return "";
        }
        File[] files = orderByDate(robotPackagePath);
        for (File file : files) {
            if (file.getName().contains("e-monitor-robot-update")) {
                return file.getName();
            }
        }
        return "请上传e-monitor-robot-update";
    }

    public static File[] orderByDate(String filePath) {
        // filePath must be an existing directory; listFiles returns null otherwise and the sort
        // then throws NullPointerException.
        File file = new File(filePath);
        File[] files = file.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Newest first: if f1 was modified at 200 and f2 at 100, diff is 100, compare
                // returns -1, and f1 sorts ahead. Comparing the difference's sign avoids casting a
                // long to int.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });

        return files;
    }


    public MonitorInfo checkAgent(Map<String, Object> requestBody, ProgressCounter counter, String msg) {
        // Pre-flight checks for one agent before any file is sent. It returns null when all pass
        // and a MonitorInfo carrying a message on the first failure; batchUpdateAgent treats any
        // non-null result as a blocker.
        String targetPage = (String) requestBody.get("targetPage");
        String ip = requestBody.get("ip") + "";
        boolean license = true;
        try {
            MidLicenseService midLicenseService = new MidLicenseService();
            license = midLicenseService.checkLicenseInfo(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A license check that throws is only printed, so license stays true and the agent passes
        // this step.
        if (!license) {
            return MonitorInfo.builder().ip(ip).message("中间件License已过期，请重新提交后再试 【如有疑问，请联系信创事业部-王明】").build();
        }
        String agentUpgrade = SystemSetting.getProperty("agentUpgrade");

        // SSH-based checks apply only when the upgrade does not go over HTTP. Their messages
        // contain "账号密码", which batchUpdateAgent searches for when deciding to switch a batch to
        // HTTP.
        if (!AGENT_UPGRADE_HTTP.equals(agentUpgrade)) {
            HashMap<String, String> serverInfo = XcShellUtils.getServerInfo(ip);
            if (serverInfo.isEmpty()) {
                logger.info("服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常");
                return MonitorInfo.builder().ip(ip).message("未找到服务器配置信息，请联系管理员检查后重试").build();
            }
            CreateServerService.AnsibleRs ansibleRs = XcShellUtils.checkConnConfigOnly(ip);
            if (ansibleRs.isFailed()) {
                SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().type(1).ip(ip).message("服务器密码错误请检查").percent(counter.currentPercent()).build());
                logger.info("服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常");
                return MonitorInfo.builder().ip(ip).message("服务器账号密码错误,请检查后重试").build();
            }
        }

        // The only step here that advances the shared counter, so each agent that gets this far
        // takes one of its eight ticks here.
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(counter.nextPercent()).build());
        // On low space the server's logs are cleared once and the check is repeated; only a second
        // failure stops the upgrade of this agent.
        if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1.0, ip, MachineInfoManager.getInstance().getMonitorDir(ip), false, AGENT_UPGRADE_HTTP.equals(agentUpgrade)))) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后重新操作...").percent(counter.currentPercent()).build());
            new ClearLogHelper();
            ClearLogHelper.clearServerLog(ip);
            //再检测一次磁盘空间
            if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1.0, ip, MachineInfoManager.getInstance().getMonitorDir(ip), false, AGENT_UPGRADE_HTTP.equals(agentUpgrade)))) {
                return MonitorInfo.builder().ip(ip).message("代理服务器空间不足90%，请清理空间后重试").build();
            }
        }

        // Asks the agent itself through DO_LINUXSHELL whether unzip exists, because the package is
        // unzipped on the agent later.
        if (!SystemUtils.IS_OS_WINDOWS) {
            Map<String, Object> req = new HashMap<>();
            req.put("shell", "which unzip");
            String respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 30000, 10000);
            Map<String, Object> resmap = new HashMap<>();
            try {
                resmap = JsonUtil.toObjectMap(respon);
            } catch (Exception e) {
            }

            String data = (String) resmap.get("data");
            // "no unzip" is the text `which` prints for a missing command. The code then tries one
            // yum install and checks again. An unparsable reply leaves resmap empty and the check
            // is skipped.
            if (data != null && data.contains("no unzip")) {
                Map<String, Object> req2 = new HashMap<>();
                req2.put("shell", "yum install -y unzip");
                respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req2, 180000, 10000);
                req = new HashMap<>();
                req.put("shell", "which unzip");
                respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", ip, req, 30000, 10000);
                try {
                    resmap = JsonUtil.toObjectMap(respon);
                } catch (Exception e) {
                }
                data = (String) resmap.get("data");
                if (data.contains("no unzip")) {
                    return MonitorInfo.builder().ip(ip).message("服务器未安装unzip命令，请安装后再试 【如有疑问，请联系运维平台-李华】").build();
                }

            }

        }

        // The SSH connection is checked again just before returning, so a host that became
        // unreachable during the checks above is still caught.
        if (!AGENT_UPGRADE_HTTP.equals(agentUpgrade)) {
            try {
                CreateServerService.AnsibleRs ansibleRs = XcShellUtils.checkConnConfigOnly(ip);
                if (ansibleRs.isFailed()) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().type(1).ip(ip).message("服务器密码错误").percent(counter.currentPercent()).build());
                    return MonitorInfo.builder().ip(ip).message("服务器连接失败，请检查账号密码是否正确").build();
                }
            } catch (Exception e) {
                return MonitorInfo.builder().ip(ip).message("服务器连接失败，请检查账号密码是否正确").build();
            }
        }
        return null;
    }

    public MonitorInfo updateAgent(Map<String, Object> requestBody, String msg) {
        // Eight steps for a single-agent upgrade: updateAgent takes seven ticks, so the last
        // message shows 7/8 = 0.875 → 0.87.
        return updateAgent(requestBody, new ProgressCounter(8), msg);
    }

    public MonitorInfo updateAgent(Map<String, Object> requestBody, ProgressCounter counter, String msg) {
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // In container mode the counter is replaced by one of 100, so percentages are computed
        // against 100 instead of the caller's shared counter.
        if (!StringUtils.isEmpty(dockerEnv) && DOCKER_ENV_ON.equals(dockerEnv)) {
            counter = new ProgressCounter(100);
        }
        String targetPage = (String) requestBody.get("targetPage");
        String ip = requestBody.get("ip") + "";
        // The seven ticks of this method come at transfer, stop, rename, unzip, start, version log
        // and completion; with a fresh counter of 8 they show 0.12, 0.25, 0.37, 0.50, 0.62, 0.75
        // and 0.87.
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程传输补丁包...").percent(counter.nextPercent()).build());
        String fileName = (String) requestBody.get("fileName");
        Map<String, String> map = new HashMap<>();
        // Only when dockerEnv is empty: the package directory must hold at least one file. On
        // non-Tomcat platforms the package name is also moved to a ".temp" name remotely, then
        // MonitorFileUtils.deleteFiles runs with both names and "/lib/".
        if (StringUtils.isEmpty(dockerEnv)) {
            File batchServer = new File(robotPackagePath);
            if (!batchServer.exists()) {
                batchServer.mkdirs();
            }
            if (batchServer.listFiles().length < 1) {
                map.put("status", "0");
                map.put("data", "未上传文件");
                return MonitorInfo.builder().ip(ip).message("未上传文件...").build();
            }
            if (!PlatformConfigHelper.isTomcat()) {
                try {
                    String chmodCommond = "mv " + shellQuote(robotPackagePath + fileName) + " " + shellQuote(robotPackagePath + fileName + ".temp") + " ";
                    new CreateServerService();
                    CreateServerService.remoteExeShell(ip, chmodCommond, "chmod");
                    MonitorFileUtils.deleteFiles(robotPackagePath + fileName + ".temp", robotPackagePath + fileName, "/lib/");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Transfer runs before the agent is stopped, so a failed transfer leaves the running agent
        // untouched.
        Map<String, Object> stringObjectMap = transPackage(fileName, ip);
        Boolean aBoolean = (Boolean) stringObjectMap.get("success");
        if (!aBoolean) {
            logger.info("远程传输补丁包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("远程传输补丁包失败!" + stringObjectMap.get("msg")).percent(counter.currentPercent()).build());
            return MonitorInfo.builder().ip(ip).message("远程传输补丁包失败...").build();
        }

        // 升级期间临时禁用代理失联告警
        try {
            // Lose-contact warnings for this ip are silenced before the stop, since the agent is
            // about to go offline on purpose.
            WarnDisableCache.Config.config("MonitorAgentLoseWarning", ip).disable();
        } catch (Exception ignore) {
            // 禁用失败不阻塞升级
        }

        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程停止代理...").percent(counter.nextPercent()).build());
        // A failed stop is checked further only with an empty dockerEnv and ansible: if
        // monitorPid.sh fails, or prints output showing a process is still alive, the upgrade
        // stops here. In all other cases a failed stop is ignored.
        if ("0".equals(stopAgent(ip)) && StringUtils.isEmpty(SystemSetting.getProperty("dockerEnv"))) {
            if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                cpShell.put(ip, cpShell(ip));
            }
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            String chmodCommond = "bash " + monitorDir + "/monitorPid.sh";
            if (PlatformConfigHelper.withAnsible) {
                new CreateServerService();
                Map<String, Object> resultChmodMap = CreateServerService.remoteExeShellForShell(ip, chmodCommond, "monitorPid");
                if (!(boolean) resultChmodMap.get("success")) {
                    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("停止代理失败!").percent(counter.currentPercent()).build());
                    return MonitorInfo.builder().ip(ip).message("停止代理失败...").build();
                } else {
                    String msgResult = resultChmodMap.get("msg") + "";
                    if (!"".equalsIgnoreCase(msgResult)) {
                        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("停止代理失败!").percent(counter.currentPercent()).build());
                        return MonitorInfo.builder().ip(ip).message("停止代理失败...").build();
                    }
                }
            }
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程重命名旧的规则包...").percent(counter.nextPercent()).build());
        // Renaming the old plugin folder and moving conf/version aside are reported but do not
        // stop the upgrade; only the unzip that follows is mandatory.
        if (!renameScanned(fileName, ip)) {
            logger.info("重命名旧的规则包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("重命名旧的规则包失败!").percent(counter.currentPercent()).build());
        }
        if (!removeConf(fileName, ip)) {
            logger.info("清理ver失败！");
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程解压补丁包...").percent(counter.nextPercent()).build());
        if (!unzipPackage(fileName, ip)) {
            logger.info("远程解压补丁包失败！");
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("远程解压补丁包失败!").percent(counter.currentPercent()).build());
            return MonitorInfo.builder().ip(ip).message("远程解压补丁包失败...").build();
        }
        // The result is not checked; jar cleanup must finish before start so the agent does not
        // load the removed jars.
        clearLib(ip);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在远程启动代理...").percent(counter.nextPercent()).build());

        if ("0".equals(startAgent(ip))) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("启动代理失败!").percent(counter.currentPercent()).build());
            return MonitorInfo.builder().ip(ip).message("启动代理失败...").build();
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在写入更新日志...").percent(counter.nextPercent()).build());
        // The version row is written only after a successful start. Its time text uses dashes in
        // the time part, as the "yyyy-MM-dd HH-mm-ss" pattern shows.
        if (!VersionManager.getInstance().addVersionData(ip, "version", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(System.currentTimeMillis()), "", "已更新")) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, MonitorInfo.builder().ip(ip).message("写入更新日志失败!").percent(counter.currentPercent()).build());
            return MonitorInfo.builder().ip(ip).message("写入更新日志失败...").build();
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, MonitorInfo.builder().ip(ip).message("已完成更新!").percent(counter.nextPercent()).build());
        return null;
    }


    public boolean renameScanned(String fileName, String ip) {
        String monitorDir = XcUtils.transToDomainsPath((MachineInfoManager.getInstance().getMonitorDir(ip)));
        LogUtil.writeLog("upgradeMonitor", "", "重命名旧的升级包路径" + monitorDir);
        // The old scanned folder gets an epoch-seconds suffix, for example scanned-1234 at 1234567
        // ms, so each upgrade keeps a distinct backup instead of overwriting the last one.
        String unzipCommond = "mv " + monitorDir + "/app/plugin/scanned " + monitorDir + "/app/plugin/scanned-" + System.currentTimeMillis()/1000L ;
        new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "renameScanned");
        return (boolean) resultUnzipMap.get("success");
    }


    public boolean removeConf(String fileName, String ip) {
        String monitorDir = XcUtils.transToDomainsPath((MachineInfoManager.getInstance().getMonitorDir(ip)));
        // Same suffix scheme without a dash, for example conf/version1234, so the unpacked package
        // can supply a fresh version directory.
        String unzipCommond = "mv " + monitorDir + "/conf/version " + monitorDir + "/conf/version"+ System.currentTimeMillis()/1000L ;
        new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "renameScanned");
        return (boolean) resultUnzipMap.get("success");
    }
    public boolean unzipPackage(String fileName, String ip) {
        String monitorDir = XcUtils.transToDomainsPath((MachineInfoManager.getInstance().getMonitorDir(ip)));
        // -o overwrites existing files without prompting. Only the file name is shell-quoted;
        // monitorDir is inserted as is, so it must not contain spaces or shell metacharacters.
        String unzipCommond = "unzip -o " + monitorDir + "/app/" + shellQuote(fileName) + " -d " + monitorDir;
        LogUtil.writeLog("upgradeMonitor", "", ip + "解压" + unzipCommond);

        new CreateServerService();
        Map<String, Object> resultUnzipMap = CreateServerService.remoteExeShell(ip, unzipCommond, "unzipRobot");
        return (boolean) resultUnzipMap.get("success");
    }

    public Map<String, Object> transPackage(String fileName, String ip) {
        String robotSrc = null;
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // Container mode sends the package unpacked into dockerPackage; otherwise the uploaded zip
        // is taken from robotPackagePath.
        if (!StringUtils.isEmpty(dockerEnv) && DOCKER_ENV_ON.equals(dockerEnv)) {
            robotSrc = new File(dockerPackage, fileName).getAbsolutePath();
        } else {
            robotSrc = new File(robotPackagePath, fileName).getAbsolutePath();
        }
        String monitorDir = XcUtils.transToDomainsPath((MachineInfoManager.getInstance().getMonitorDir(ip)));
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir + "/app/" + fileName);
        // Without ansible, the directory argument becomes the parent of the dest value parsed back
        // out of param. "src=/a/x.zip dest=/opt/m/app/x.zip owner=root ..." gives
        // "/opt/m/app/x.zip" and so "/opt/m/app"; a path containing whitespace would be cut short.
        if (!PlatformConfigHelper.withAnsible) {
            String tmp = param.split("dest=")[1].split("\\s")[0];
            monitorDir = new File(tmp).getParentFile().getAbsolutePath();
        }

        LogUtil.writeLog("upgradeMonitor", "", ip + "远程传输补丁包" + robotSrc + " monitorDir " + monitorDir);
        return new CreateServerService().remoteTransFile(ip, "root", robotSrc, param, monitorDir);
    }

    public List<Map<String, Object>> getVersionData() {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // Returns an empty list instead of throwing when the query fails.
            list = jdbcTemplate.queryForList("select * from MONITOR_VERSION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Map<String, Object>> getVersionDataByIp(String ip) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            list = jdbcTemplate.queryForList("select * from MONITOR_VERSION where ip=?", new Object[]{ip});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<MonitorInfo> batchUpdateAgent(BatchUpdateReq batchUpdateReq) {
        List<String> data = batchUpdateReq.getIpList();
        String targetPage = batchUpdateReq.getTargetPage();
        // Each agent takes about eight ticks: one in checkAgent and seven in either upgrade route.
        // A nonzero percentMax adds one spare tick so the last message stays below 1; for three
        // agents that is 25, and the opening messages show 1/25 = 0.04.
        int percentMax = batchUpdateReq.getPercentMax() != 0.0 ? 8 * data.size() + 1 : 8 * data.size();
        final ProgressCounter counter = new ProgressCounter(percentMax);
        for (String ip : data) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(counter.currentPercent()).build());
        }


        String fileName = batchUpdateReq.getFileName();
        Map<String, String> map = new HashMap<>();
        List<CompletableFuture<MonitorInfo>> result = new ArrayList<>();
        //检测安装包
        File batchServer = new File(robotPackagePath);
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }
        // Fails the whole batch before any agent is touched when no package has been uploaded.
        if (batchServer.listFiles().length < 1) {
            throw new BaseException("500", "未上传文件");
        }


        List<MonitorInfo> collect = new ArrayList<>();
        // Phase 1 runs checkAgent in chunks of ten, joining each chunk before the next starts.
        // With the semaphore also at ten, no task in a chunk waits on it.
        final Semaphore checkSemaphore = new Semaphore(10);
        int phase1ChunkSize = 10;
        for (int chunkStart = 0; chunkStart < data.size(); chunkStart += phase1ChunkSize) {
            int chunkEnd = Math.min(chunkStart + phase1ChunkSize, data.size());
            List<CompletableFuture<MonitorInfo>> chunkFutures = new ArrayList<>();
            for (int i = chunkStart; i < chunkEnd; i++) {
                String finalFileName = fileName;
                int finalI = i;
                CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                    try {
                        checkSemaphore.acquire();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return MonitorInfo.builder().ip(data.get(finalI)).message("任务被中断").build();
                    }
                    try {
                        String ip = data.get(finalI);
                        if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                            cpShell.put(ip, cpShell(ip));

                        }
                        Map<String, Object> m = new HashMap<>();
                        m.put("ip", ip);
                        m.put("targetPage", targetPage);
                        m.put("fileName", finalFileName);
                        int now = finalI + 1;
                        try {
                            return checkAgent(m, counter, now + "/" + data.size() + ":");
                        } catch (Exception e) {
                            return MonitorInfo.builder().ip(ip).message(e.getMessage()).build();
                        }
                    } finally {
                        checkSemaphore.release();
                    }
                }, taskExecutor);
                chunkFutures.add(objectCompletableFuture);
            }
            // Null results are passes, so collect holds only the agents that failed a pre-flight
            // check.
            List<MonitorInfo> chunkResult = chunkFutures.stream()
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            collect.addAll(chunkResult);
        }
        Boolean httpUpgrade = false;
        // Both branches do the same: unless ansibleToHttp is "0", agents that failed only on SSH
        // credentials are forgiven, and the whole batch switches to the HTTP route.
        if (!PlatformConfigHelper.withAnsible) {
            if (!"0".equals(SystemSetting.getProperty("ansibleToHttp"))) {
                Iterator<MonitorInfo> iterator = collect.iterator();
                while (iterator.hasNext()) {
                    MonitorInfo next = iterator.next();
                    if (next != null && next.getMessage() != null && next.getMessage().contains("账号密码")) {
                        iterator.remove();
                        logger.info("ansible转换http升级方式");
                        httpUpgrade = true;
                    }
                }
            }
        } else {
            if (!"0".equals(SystemSetting.getProperty("ansibleToHttp"))) {
                Iterator<MonitorInfo> iterator = collect.iterator();
                while (iterator.hasNext()) {
                    MonitorInfo next = iterator.next();
                    if (next != null && next.getMessage() != null && next.getMessage().contains("账号密码")) {
                        iterator.remove();
                        logger.info("ansible转换http升级方式");
                        httpUpgrade = true;
                    }
                }
            }
        }
        // Any remaining failure stops the batch before upgrades begin, so either every agent is
        // upgraded or none is.
        if (!CollectionUtils.isEmpty(collect)) {
            return collect;
        }
        //开启开关
        MonitorCheckService.openMutEvent("updateMasterAndRobot.json");

        // 预加载所有代理的 agent 数据和 monitorDir,避免并发访问数据库和ServerInfo
        final Map<String, Map<String, Object>> agentInfoCache = new HashMap<>();
        final Map<String, String> monitorDirCache = new HashMap<>();
        // Agent rows and monitor directories are read once here, one ip after another, so the
        // parallel tasks below only read these maps.
        for (String ip : data) {
            agentInfoCache.put(ip, getAgentDataByIp(ip));
            monitorDirCache.put(ip, MachineInfoManager.getInstance().getMonitorDir(ip));
        }

        // Phase 2: 上传/解压/启动分块并发(每块 5 台)
        final Semaphore uploadSemaphore = new Semaphore(2);
        result = new ArrayList<>();
        int chunkSize = 5;
        for (int chunkStart = 0; chunkStart < data.size(); chunkStart += chunkSize) {
            int chunkEnd = Math.min(chunkStart + chunkSize, data.size());
            List<CompletableFuture<MonitorInfo>> chunkFutures = new ArrayList<>();
            for (int i = chunkStart; i < chunkEnd; i++) {
                String finalFileName = fileName;
                int finalI = i;
                Boolean finalHttpUpgrade = httpUpgrade;
                CompletableFuture<MonitorInfo> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                    try {
                        uploadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return MonitorInfo.builder().ip(data.get(finalI)).message("任务被中断").build();
                    }
                    try {
                        String ip = data.get(finalI);
                        if (cpShell.get(ip) == null || cpShell.get(ip) == false) {
                            cpShell.put(ip, cpShell(ip));

                        }
                        Map<String, Object> m = new HashMap<>();
                        m.put("ip", ip);
                        m.put("targetPage", targetPage);
                        m.put("fileName", finalFileName);
                        int now = finalI + 1;
                        String agentUpgrade = SystemSetting.getProperty("agentUpgrade");
                        // The HTTP route is taken for every agent when the setting asks for it or
                        // when any agent failed on credentials in phase 1.
                        if (AGENT_UPGRADE_HTTP.equals(agentUpgrade) || finalHttpUpgrade) {
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在健康检测...").percent(counter.nextPercent()).build());
                            Map<String, Object> monitoragent = agentInfoCache.get(ip);
                            // Without a 200 health reply the agent cannot receive the upload, so
                            // it is reported as lost before any file is sent.
                            int stautsForGet = HttpClient.getStautsForGet("http://" + ip + ":" + monitoragent.get("port") + "/robot/health", "utf-8");
                            if (stautsForGet != 200) {
                                return MonitorInfo.builder().ip(ip).message("代理失联，请检查代理是否正常").build();
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检查磁盘空间是否充足...").percent(counter.nextPercent()).build());
                            if (Boolean.FALSE.equals(DiskUtils.checkDiskInfo(1.0, ip, monitorDirCache.get(ip), false, finalHttpUpgrade))) {
                                SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后再更新代理...").percent(counter.currentPercent()).build());
                                return MonitorInfo.builder().ip(ip).message("代理空间不足请扩充空间后再更新代理").build();
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在检测磁盘空间...").percent(counter.nextPercent()).build());
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在传文件...").percent(counter.nextPercent()).build());
                            int port = Integer.parseInt(monitoragent.get("port").toString());
                            // A failed upload is retried once; a second failure ends this agent
                            // with a transfer message.
                            try {
                                HttpDownloadUtil.uploadFile(ip, port, robotPackagePath, finalFileName);
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println("开始重试传输升级包");
                                try {
                                    HttpDownloadUtil.uploadFile(ip, port, robotPackagePath, finalFileName);
                                } catch (Exception retryException) {
                                    return MonitorInfo.builder().ip(ip).message("文件传输异常，请重新上传后再试").build();
                                }
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在生成脚本...").percent(counter.nextPercent()).build());
                            Map<String, Object> req = new HashMap<>();
                            String monitorDir = monitorDirCache.get(ip);
                            String monitorInstall = null;
                            // Non-Tomcat agents also get the converted install path; Tomcat agents
                            // receive null for monitorInstall.
                            if (!PlatformConfigHelper.isTomcat()) {
                                monitorInstall = XcUtils.transToDomainsPath(monitorDirCache.get(ip));
                            }
                            req.put("monitorInstall", monitorInstall);
                            req.put("monitorDir", monitorDir);
                            req.put("isTomcat", PlatformConfigHelper.isTomcat());
                            req.put("fileName", finalFileName);
                            if ("0".equals(SystemSetting.getProperty("robottomcatUpgrade"))) {
                                RemoteFileUtil.updatePropFile("e-monitor-robot", "tomcatUpgrade", "0", ip);
                            }
                            // The agent first writes its upgrade script from req, then runs it
                            // through DO_LINUXSH. Exceptions from that second call are ignored and
                            // the agent is still reported as updated.
                            HttpClient.doPostSecurityByIp("CREATE_LINUXSH", ip, req, 6000000, 60000);
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("正在调用脚本...").percent(counter.nextPercent()).build());
                            try {
                                WarnDisableCache.Config.config("MonitorAgentLoseWarning", ip).disable();
                            } catch (Exception ignore) {
                                // 禁用失败不阻塞升级
                            }
                            try {
                                HttpClient.doPostSecurityByIp("DO_LINUXSH", ip, req, 6000000, 60000);
                            } catch (Exception e) {
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(ip).message("已完成更新!").percent(counter.nextPercent()).build());

                            return null;
                        }
                        // Shell/ansible route; the MonitorInfo that updateAgent returns on failure
                        // becomes this agent's entry in the result.
                        return updateAgent(m, counter, now + "/" + data.size() + ":");
                    } finally {
                        uploadSemaphore.release();
                    }
                }, taskExecutor);
                chunkFutures.add(objectCompletableFuture);
            }
            List<MonitorInfo> chunkResult = chunkFutures.stream()
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            collect.addAll(chunkResult);
        }
        // The request's ip list is trimmed of failed agents, leaving it holding the ones that were
        // upgraded.
        if (!CollectionUtils.isEmpty(collect)) {
            for (MonitorInfo monitorInfo : collect) {
                data.remove(monitorInfo.getIp());
            }
        }
        return collect;
    }

    public void saveLogmanageById(Integer ID) {
        try {
            // Inserts a default log-cleanup row for the server; a database error such as a
            // duplicate is silently ignored.
            jdbcTemplate.update("insert into logManagerInfo(serverId,isTimmer,clearTime ,logNum ,clearLog ,nextCheck ) values(?,0,1,10,'15',0)", ID);
        } catch (DataAccessException e) {
        }
    }


    private boolean isNumeric(String str) {//判断包装类是否为数字
        Pattern pattern = Pattern.compile("[0-9]*");

        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }


    public static Map<String, Object> getIpFromPort(Map<String, Object> requestBody) {
        String ip = requestBody.get("ip") + "";
        if (ip.contains(":")) {
            int i = ip.indexOf(":");
            String port = ip.substring(i + 1);
            ip = ip.substring(0, i);
            requestBody.put("ip", ip);
            requestBody.put("port", port);
        }
        return requestBody;
    }

    public <T> T mapToObject(Map map, Class<T> clz) {
        // Jackson conversion without text serialization; an unknown property in the map makes it
        // fail under default settings.
        ObjectMapper objectMapper = new ObjectMapper();
        return (T) objectMapper.convertValue(map, clz);
    }

    public Map objectToMap(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        return (Map) objectMapper.convertValue(object, Map.class);
    }

    private RowMapper<MonitorInfo> loadAvgInfoRowMapper = new RowMapper<MonitorInfo>() {
        @Override
        public MonitorInfo mapRow(ResultSet rs, int i) throws SQLException {
            MonitorInfo machineInfo = new MonitorInfo();
            machineInfo.setIp(rs.getString("ip"));
            machineInfo.setMachineName(rs.getString("machine_name"));
            machineInfo.setPort(rs.getString("port"));
            machineInfo.setServerId(rs.getString("id"));
            // An empty or null monitorstatus is shown as 3. The mapper needs ip, machine_name,
            // port, id, monitorstatus, monitor_dir and machineId in every query that uses it.
            machineInfo.setMonitorStatus(StringUtils.isNotEmpty(rs.getString("monitorstatus")) ? Integer.parseInt(rs.getString("monitorstatus")) : 3);
            machineInfo.setMonitorDir(rs.getString("monitor_dir"));
            machineInfo.setMachineId(rs.getString("machineId"));
            return machineInfo;
        }
    };


    /**
     * Deletes the agent row first, then the first machine_info row with that ip and its
     * server_machine and server_info rows. It returns false when no machine_info row exists, even
     * though the agent row is already gone; the id cast expects a string id.
     */
    @Transactional
    public Boolean deleteAgentMachineIp(DeleteAgentMachineIp deleteAgentMachineIp) {
        jdbcTemplate.update("delete from monitorAgent where ip=?", deleteAgentMachineIp.getIp());
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select *  from machine_info where ip=?", deleteAgentMachineIp.getIp());
        if (!CollectionUtils.isEmpty(maps)) {
            Map<String, Object> map = maps.get(0);
            String s = (String) map.get("id");
            jdbcTemplate.update("delete from machine_info where id=?", s);
            jdbcTemplate.update("delete from server_machine where machine_id=?", s);
            jdbcTemplate.update("delete from server_info where machine_id=?", s);
            return true;
        }
        return false;
    }

    public static MonitorVersionLogs getMonitorNewVersionLog() {
        // Latest MASTER_ROBOT log by update_time, or null when none exists; getPackageMessage uses
        // it to recognise a package that is already installed.
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", "MASTER_ROBOT");
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            return null;
        }
        return monitorVersionLogs.get(0);
    }

    public static MonitorVersionLogs getMonitorDockerNewVersionLog() {
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", "MONITOR_DOCKER");
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            return null;
        }
        return monitorVersionLogs.get(0);
    }


    public MonitorVersionLogsRes getMasterAndAgentVersionLog(MonitorVersionLogsReq monitorVersionLogsReq) {
        // Memo JSON is copied into a plain map for each entry, and versionType 1 is set on every
        // entry. isCloud is always false here.
        QueryWrapper<MonitorVersionLogs> queryQ = new QueryWrapper<>();
        queryQ.eq("monitor_type", monitorVersionLogsReq.getMonitorLogType()!=null ? monitorVersionLogsReq.getMonitorLogType() :null);
        queryQ.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryQ);
        for (MonitorVersionLogs monitorVersionLog : monitorVersionLogs) {
            String memo = monitorVersionLog.getMemo();
            if(StringUtils.isNotBlank(memo)){
                JSONObject json = JSONObject.parseObject(memo);
                Map<String, Object> data = new HashMap<>();
                for (Iterator it = json.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String,Object> entry = (Map.Entry<String, Object>) it.next();
                    data.put(entry.getKey(),entry.getValue());
                }
                monitorVersionLog.setMemoMap(data);
            }
            monitorVersionLog.setVersionType(1);
        }
        return MonitorVersionLogsRes.builder().monitorVersionLogs(monitorVersionLogs).isCloud(false).build();
    }

    public BatchUpdateRes getPackageMessage(BatchUpdateReq batchUpdateReq) {
        try {
            // Decides whether the upload page shows release notes for a combined package, whether
            // it refuses the upgrade, or whether it shows nothing. A BaseException is passed on;
            // any other failure means display false.
            MonitorInfo masterMonitor = this.getMasterInfo();
            String fileName = batchUpdateReq.getFileName();
            if (SystemUtils.IS_OS_WINDOWS) {
                // On Windows the global agentUpgrade setting is forced to http, so later
                // checkAgent and batchUpdateAgent calls skip SSH checks too.
                SystemSetting.setProperty("agentUpgrade", "http");
                boolean openMonitorUpgrade = true;
                try {
                    openMonitorUpgrade = ServiceUtil.isOpenMonitorUpgrade();
                } catch (Exception e) {
                    logger.info("升级状态返回异常");
                    e.printStackTrace();
                }
                if (!openMonitorUpgrade) {
                    return BatchUpdateRes.builder().display(true).refuse(true).message("暂不支持运维平台升级，请先安装好E10").build();
                }
                logger.info("升级状态返回：" + openMonitorUpgrade);
            }
            File dest = new File(masterAndAgentPackagePath + batchUpdateReq.getFileName());
            // Unpacks the outer package first; the master zip is nested inside it and is named by
            // replacing "update" with "master-update", for example e-monitor-update-3.1.0-RC.zip
            // becomes e-monitor-master-update-3.1.0-RC.zip.
            ZipUtils.unpack(dest, new File(masterAndAgentPackagePath));
            if (masterMonitor == null) {
                throw new BaseException("500", "运维平台基础数据有误请联系管理员");
            }
            if (SystemUtils.IS_OS_WINDOWS) {
                String zipFilePath = masterMonitor.getMonitorDir() + File.separator + "app/updateMasterAndAgent/" + batchUpdateReq.getFileName().replace("update", "master-update");
                String destDir = masterMonitor.getMonitorDir() + File.separator + "app/updateMasterAndAgent/";

                List<String> filesToExtract = Arrays.asList(
                        "e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar",
                        "e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar",
                        "e-monitor/conf/version/message.json",
                        "e-monitor/app/config/logstash.conf"
                );

                try {
                    extractFilesFromZip(new File(zipFilePath), new File(destDir), filesToExtract);
                } catch (Exception e) {
                    logger.error("Windows环境解压文件失败", e);
                }
            } else {
                // The relative paths resolve against the master's monitor directory, which is
                // passed as the working directory. Only the two rule jars, message.json and
                // logstash.conf are extracted from the nested zip.
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("unzip");
                cmdParam.add("-o");
                cmdParam.add("app/updateMasterAndAgent/" + batchUpdateReq.getFileName().replace("update", "master-update"));
                cmdParam.add("e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar");
                cmdParam.add("e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar");
                cmdParam.add("e-monitor/conf/version/message.json");
                cmdParam.add("e-monitor/app/config/logstash.conf");
                cmdParam.add("-d");
                cmdParam.add("app/updateMasterAndAgent/");
                String s1 = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");
                // A missing unzip binary shows up in the output text; one yum install and one
                // retry are tried before refusing.
                if (s1.contains("Cannot run program \"unzip\"")) {
                    UtilShell.getInstance().doLinuxShell(Arrays.asList("yum", "install", "-y", "unzip"), new File(masterAndAgentPackagePath), "", 60000L, "");
                    cmdParam = new ArrayList<>();
                    cmdParam.add("unzip");
                    cmdParam.add("-o");
                    cmdParam.add("app/updateMasterAndAgent/" + batchUpdateReq.getFileName().replace("update", "master-update"));
                    cmdParam.add("e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar");
                    cmdParam.add("e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar");
                    cmdParam.add("e-monitor/conf/version/message.json");
                    cmdParam.add("e-monitor/app/config/logstash.conf");
                    cmdParam.add("-d");
                    cmdParam.add("app/updateMasterAndAgent/");
                    s1 = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");
                    if (s1.contains("Cannot run program \"unzip\"")) {
                        return BatchUpdateRes.builder().display(true).refuse(true).message("服务器 " + masterMonitor.getIp() + "未安装unzip命令，请安装后再试 【如有疑问，请联系运维平台-李华】").build();
                    }
                }
            }
            // Loads the rule jars unpacked above and asks them for a pre-upgrade message; a null
            // result means no objection.
            String s = this.beforeDoingMethod();
            // A package whose name matches the latest logged version is already installed, so no
            // notes are shown.
            if (!(getMonitorNewVersionLog() == null) && ("e-monitor-update-" + getMonitorNewVersionLog().getVersion() + ".zip").equals(fileName)) {
                return BatchUpdateRes.builder().display(false).build();
            } else if (!StringUtils.isEmpty(s)) {
                // "###" in the message marks a refusal: the text before it is shown and the
                // upgrade is blocked. Without the marker it is shown only as a warning.
                String[] split = s.split("###");
                if (split.length > 1) {
                    return BatchUpdateRes.builder().display(true).message(split[0]).refuse(true).build();
                } else {
                    return BatchUpdateRes.builder().display(true).message(s).build();
                }
            } else {
                try {
                    // Without an objection, the release notes from the unpacked message.json are
                    // shown; each line is appended without its line break.
                    BufferedReader reader = new BufferedReader(new FileReader(this.masterAndAgentPackagePath + "e-monitor/conf/version/message.json"));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                    reader.close();
                    return BatchUpdateRes.builder().display(true).message(content.toString()).build();
                } catch (IOException e) {
                    e.printStackTrace();
                    return BatchUpdateRes.builder().display(false).build();
                }
            }
        } catch (Exception e) {
            if (e instanceof BaseException) {
                throw e;
            }
            return BatchUpdateRes.builder().display(false).build();
        }
    }

    public Object getDockerPackageMessage(BatchUpdateReq batchUpdateReq) {
        String fileName = batchUpdateReq.getFileName();
        // A package matching the latest container version log is already installed, so nothing is
        // shown.
        if (getMonitorDockerNewVersionLog() != null && ("e-monitor-docker-" + getMonitorDockerNewVersionLog().getVersion() + ".zip").equals(fileName)) {
            return BatchUpdateRes.builder().display(false).build();
        }
        String jsonFileName = "message.json";
        // Reads message.json from the zip root with the platform default charset; a missing entry
        // or an I/O error means display false.
        try (ZipFile zipFile = new ZipFile(dockerPackagePath + batchUpdateReq.getFileName())) {
            ZipEntry entry = zipFile.getEntry(jsonFileName);
            if (entry != null) {
                try (InputStream inputStream = zipFile.getInputStream(entry)) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        BatchUpdateRes res = BatchUpdateRes.builder().display(true).message(content.toString()).build();
                        return res;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        BatchUpdateRes res = BatchUpdateRes.builder().display(false).build();
        return res;
    }


    public List<MonitorConfigOptionsRes> getMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        List<MonitorConfigOptionsRes> resultRes = new ArrayList<>();
        // The master's ip decides between reading catalina.sh on local disk and asking the target
        // agent to read its own copy.
        MonitorInfo masterInfo = checkMonitorInfo();
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String ip = masterInfo.getIp();
        List<String> resultMonitor = new ArrayList<>();
        if (monitorConfigOptions.getIp().equals(ip)) {
            for (String match : configMatch) {
                // Lines are gathered pattern by pattern in configMatch order, and a row's id is
                // its position in this combined list.
                List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, robotDir + "/bin/catalina.sh");
                if (!CollectionUtils.isEmpty(monitorConfigValue))
                    resultMonitor.addAll(monitorConfigValue);
            }
            // The raw lines are kept in a System property keyed by the caller's cookie; update and
            // delete then use a row id to find the exact original line. The property is JVM-wide
            // and lasts until one of them clears it.
            System.setProperty("monitor_config" + monitorConfigOptions.getCookieValue(), JSONObject.toJSONString(resultMonitor));
            for (int i = 0; i < resultMonitor.size(); i++) {
                // Split on the first "=" only, then strip quotes: JAVA_OPTS="-Xmx2g -Dk=v" gives
                // name JAVA_OPTS and value -Xmx2g -Dk=v. The patterns ensure every line contains
                // "=".
                String[] result = resultMonitor.get(i).split("=", 2);
                String varName = result[0].trim();
                String varValue = result[1].replaceAll("\"|'", "");
                resultRes.add(MonitorConfigOptionsRes.builder().id(i).configName(varName).configValue(varValue).build());
            }
            return resultRes;
        }
        {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("configMatch", String.join(",", configMatch));
            // A remote agent answers with the matched lines as a JSON list in data; the same cache
            // and parsing apply. An empty reply makes the method return null.
            String response = HttpClient.doPostSecurity("getMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                List<String> data = (List<String>) JSONObject.parseObject(result.getString("data"), List.class);
                System.setProperty("monitor_config" + monitorConfigOptions.getCookieValue(), result.getString("data"));
                for (int i = 0; i < data.size(); i++) {
                    String[] result1 = data.get(i).split("=", 2);
                    String varName = result1[0].trim();
                    String varValue = result1[1].replaceAll("\"|'", "");
                    resultRes.add(MonitorConfigOptionsRes.builder().id(i).configName(varName).configValue(varValue).build());
                }
                return resultRes;
            }
        }
        return null;
    }

    public List<MonitorConfigOptionsRes> getE10ConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        List<MonitorConfigOptionsRes> resultRes = new ArrayList<>();
        List<ServerInfo> microServers = new ArrayList<>();
        List<String> resultMonitor = new ArrayList<>();
        List<ServerInfo> infoList2 = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        List<ServerInfo> result = new ArrayList<>();
        // Only E10_MICRO servers whose names do not contain "weaver-im" or "gateway" are included,
        // each expanded to all server records sharing its id.
        for (ServerInfo info : infoList2) {
            String type = info.getServertype();
            if (type.equalsIgnoreCase("E10_MICRO")) {
                if (!info.getServerName().contains("weaver-im") && !info.getServerName().contains("gateway"))
                    microServers.add(info);
            }
        }
        for (ServerInfo microServer : microServers) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(microServer.getId());
            if (!CollectionUtils.isEmpty(infoList)) {
                result.addAll(infoList);
            }
        }
        MonitorInfo masterInfo = checkMonitorInfo();
        String ip = masterInfo.getIp();
        for (ServerInfo serverInfo : result) {
            // Servers on the master host are handled on local disk; all others are sent to their
            // agent's deleteDump action.
            if (ip.equals(serverInfo.getMachineInfo().getIp())) {
                List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue("^JAVA_OPTS=.*", serverInfo.getInstallPath() + "/bin/catalina.sh");
                if (!CollectionUtils.isEmpty(monitorConfigValue))
                    resultMonitor.addAll(monitorConfigValue);
                for (int j = 0; j < resultMonitor.size(); j++) {
                    String[] result1 = resultMonitor.get(j).split("=", 2);
                    String varName = result1[0].trim();
                    String varValue = result1[1].replaceAll("\"|'", "");
                    // The .hprof files next to the configured dump path are deleted:
                    // "-XX:HeapDumpPath=/data/dump/heap.hprof" gives parent /data/dump. A value
                    // naming the directory itself, /data/dump, would clean /data instead.
                    if (varValue.contains("-XX:HeapDumpPath=")) {
                        Pattern pattern = Pattern.compile("-XX:HeapDumpPath=(\\S+)");
                        Matcher matcher = pattern.matcher(varValue);

                        String value = null;
                        if (matcher.find()) {
                            value = matcher.group(1);
                        }
                        File path = new File(value);
                        File parentFile = path.getParentFile();
                        File[] files = parentFile.listFiles();
                        for (File file : files) {
                            if(file.getName().endsWith(".hprof")){
                                System.out.println("hprof日志清理" + file.getName());
                                file.delete();
                            }
                        }
                    }
                }
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("filePath", serverInfo.getInstallPath() + "/bin/catalina.sh");
                paramMap.put("configMatch", String.join(",", Arrays.asList("^JAVA_OPTS=.*")));
                String response = HttpClient.doPostSecurity("deleteDump", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1800000, 15000);
            }
        }
        return null;
    }

    private MonitorInfo checkMonitorInfo() {
        // Rejects a missing master row or one without an ip, because the local-or-remote choice in
        // the config methods compares against that ip.
        MonitorInfo masterInfo = this.getMasterInfo();
        if (masterInfo == null) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        } else if (StringUtils.isEmpty(masterInfo.getIp())) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        } else {
            return masterInfo;
        }
    }

    public Boolean updateMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        // Requires a prior getMonitorConfigOptions call with the same cookie; without it the
        // update is refused rather than guessing which line to replace.
        String value = System.getProperty("monitor_config" + monitorConfigOptions.getCookieValue());
        if(value==null){
            throw new BaseException("500", "修改失败，请重新再试");
        }
        List<String> data = (List<String>) JSONObject.parseObject(value, List.class);
        // The request id indexes the cached list, so it only stays valid while catalina.sh has not
        // changed since the read.
        String oldValue = data.get(monitorConfigOptions.getId());
        String newValue = monitorConfigOptions.getConfigValue();
        MonitorInfo masterInfo = getMasterInfo();
        String ip = masterInfo.getIp();
        //如果是主控所在机器，直接本地修改
        if(monitorConfigOptions.getIp().equals(ip)){
            // The new line is written as NAME="value" with double quotes. The cache is cleared
            // after one use, so each further edit needs a fresh read.
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(oldValue, monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        }else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("oldValue", oldValue);
            paramMap.put("newValue", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                // The agent's data field is parsed as a Boolean; an empty reply falls through to
                // false.
                return (Boolean) JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    public Boolean addMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String newValue = monitorConfigOptions.getConfigValue();
        // The name must match an entry exactly: "JAVA_OPTS" becomes "^JAVA_OPTS=.*" and is
        // accepted, while "java_opts" is refused.
        if (!configMatch.contains("^" + monitorConfigOptions.getConfigName() + "=.*")) {
            throw new BaseException("500", "暂不支持该项配置请联系管理员");
        }
        MonitorInfo masterInfo = getMasterInfo();
        String ip = masterInfo.getIp();
        //如果是主控所在机器，直接本地修改
        if(monitorConfigOptions.getIp().equals(ip)){
            // Locally the new line is passed as both the old and the new value; remotely only
            // newValue is sent. The cache is cleared in both cases.
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        }else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("newValue", monitorConfigOptions.getConfigName() + "=\"" + newValue + "\"");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                return (Boolean) JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    public Boolean deleteMonitorConfigOptions(MonitorConfigOptionsDTO monitorConfigOptions) {
        MonitorInfo masterInfo = checkMonitorInfo();
        String robotDir = MachineInfoManager.getInstance().getMonitorDir(monitorConfigOptions.getIp());
        if (StringUtils.isEmpty(robotDir)) {
            throw new BaseException("500", "运维平台基础数据异常，请联系管理员");
        }
        String value = System.getProperty("monitor_config" + monitorConfigOptions.getCookieValue());
        if(value==null){
            throw new BaseException("500", "修改失败，请重新再试");
        }
        List<String> data = (List<String>) JSONObject.parseObject(value, List.class);
        String oldValue = data.get(monitorConfigOptions.getId());
        if (monitorConfigOptions.getIp().equals(masterInfo.getIp())) {
            // Deleting replaces the cached original line with an empty string through the same
            // update call used for edits.
            Boolean aBoolean = MonitorConfigUtils.updateMonitorConfigValue(oldValue, "", robotDir + "/bin/catalina.sh");
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            return aBoolean;
        }else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", robotDir + "/bin/catalina.sh");
            paramMap.put("oldValue", oldValue);
            paramMap.put("newValue", "");
            String response = HttpClient.doPostSecurity("updateMonitorConfigValue", "e-monitor-robot-server", monitorConfigOptions.getIp(), paramMap, 1800000, 15000);
            System.clearProperty("monitor_config" + monitorConfigOptions.getCookieValue());
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                return (Boolean) JSONObject.parseObject(result.getString("data"), Boolean.class);
            }
        }
        return false;
    }

    public Boolean uploadAppendFile(MultipartFileParam multipartFileParam) {

        Map<String, String> map = new HashMap<>();
        // Each chunk is one call. The staging folder is fileTmp/taskId, and every chunk's path is
        // added to staticStringQueue for the merge step.
        long chunkNumber = multipartFileParam.getChunkNumber();  //当前第几片
        long totalChunks = multipartFileParam.getTotalChunks();
        String taskId = multipartFileParam.getTaskId();
        MultipartFile file = multipartFileParam.getFile();
        String fileName = multipartFileParam.getFileName();
        String suffix = cn.hutool.core.io.FileUtil.extName(fileName);
        String separator = cn.hutool.core.io.FileUtil.FILE_SEPARATOR;
        //分片文件按 taskId 隔离存放
        File folder = new File(fileTmp+taskId);
        // Canonical-path checks reject a taskId or file name that would resolve outside the
        // staging area, for example "../x".
        if (!isInsideDir(new File(fileTmp), folder)) {
            throw new BaseException(500, "文件路径有误");
        }
        if (!folder.getParentFile().exists()) {
            folder.getParentFile().mkdirs();
        }
        if (!folder.isDirectory()) {
            if (!folder.mkdirs()) {
                throw new BaseException(500, "文件夹创建失败");
            }
        }
        String localPath = folder.getPath() + separator;
        if (!isInsideDir(folder, new File(localPath, fileName))) {
            throw new BaseException(500, "文件路径有误");
        }
        File tempFile = null;
        RandomAccessFile raf = null;
        InputStream is = null;
        try {
            String tempFileName = fileName;
            File fileDir = new File(localPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            tempFile = new File(localPath, tempFileName);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            raf = new RandomAccessFile(tempFile, "rw");
            is = file.getInputStream();
            // Writing starts at offset 0 each call. An IOException is only printed, and the method
            // still returns true.
            raf.seek(0);
            int len = 0;
            byte[] bytes = new byte[1024 * 10];
            while ((len = is.read(bytes)) != -1) {
                raf.write(bytes, 0, len);
            }
            raf.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            map.put("result", "上传异常");
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logger.info("分片上传>>taskId {}>> 分片{},文件名{}", new Object[]{taskId, multipartFileParam.getChunkNumber(), fileTmp + taskId + File.separator + fileName});
        // Chunk 0 starts a session. It is refused if the shared name already points into this
        // task's folder; otherwise any unfinished previous session is cleared and given three
        // seconds to stop.
        if (chunkNumber == 0) {
            //压入队列
            if (StaticStringQueue.fileName.contains(fileTmp+taskId +  File.separator)) {
                throw new BaseException("500", "当前有用户正在上传,请稍后再试");
            } else {
                if (!StaticStringQueue.uploadEnd || !StaticStringQueue.mergeend) {
                    if (staticStringQueue != null) {
                        //清空队列，重置文件
                        staticStringQueue.clear();
                        StaticStringQueue.start = false;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
                StaticStringQueue.uploadEnd = false;
                // StaticStringQueue.fileName holds the bare file name set by checkMD5, so checkMD5
                // must run first. The task folder is prefixed here, which later lets chunk 0
                // recognise a repeated start.
                StaticStringQueue.fileName = fileTmp + taskId + File.separator + StaticStringQueue.fileName;
                // Capacity is the chunk size plus one.
                staticStringQueue = new StaticStringQueue(Integer.parseInt(multipartFileParam.getChunkSize() + "") + 1);
                staticStringQueue.enqueue(fileTmp + taskId + File.separator + fileName);
                StaticStringQueue.start = true;
            }

        } else {
            // Later chunks use the queue created by chunk 0, so chunk 0 must arrive first; the
            // upload counts as finished when chunkNumber equals totalChunks.
            staticStringQueue.enqueue(fileTmp + taskId + File.separator + fileName);
            if (chunkNumber == multipartFileParam.getTotalChunks()) {
                StaticStringQueue.uploadEnd = true;
            }
        }
        return true;
    }

    public Object mergeFileUpload(MultipartFileParam multipartFileParam) {
        logger.info("分片合并", new Object[]{multipartFileParam.getTaskId()});
        // Stops intake, then waits in one-second steps until the queue is empty and the consumer
        // reports mergeend. staticStringQueue must exist, so at least chunk 0 must have been
        // received.
        StaticStringQueue.start = false;
        while (!staticStringQueue.isEmpty() || !StaticStringQueue.mergeend) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.info("循环检测" + StaticStringQueue.mergeend);
        }

        String taskId = multipartFileParam.getTaskId();

        File folder = new File(fileTmp + taskId);
        if (!isInsideDir(new File(fileTmp), folder) || !isInsideDir(folder, new File(folder, multipartFileParam.getFileName()))) {
            throw new BaseException(500, "文件路径有误");
        }
        UploadInterface strategy = UploadStrategyFactory.getStrategy(multipartFileParam.getUploadType());

        // The chosen upload strategy receives the file name and the full path of the assembled
        // file.
        HttpResponse<Object> o = strategy.uploadMethod(multipartFileParam.getFileName(), fileTmp + taskId + File.separator + multipartFileParam.getFileName());

        StaticStringQueue.fileName = null;
        logger.info("清理分片文件" + fileTmp + taskId);
        // The shared name is reset and the task folder removed whatever the strategy returned, so
        // a failed upload must be sent again.
        deleteDirectory(fileTmp + taskId);
        if (o.getSuccess()) {
            // The MD5 is remembered under file name plus upload type, so checkMD5 can accept a
            // later identical upload without resending it.
            System.setProperty(multipartFileParam.getFileName() + multipartFileParam.getUploadType(), multipartFileParam.getFileMd5());
        }
        return o;
    }

    private static String shellQuote(String s) {
        // Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
        // the value as one literal word: a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static boolean isInsideDir(File baseDir, File target) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing.
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: /t/tempFile2/x does not
            // start with "/t/tempFile/". The base directory itself is not counted as inside, and
            // an IOException gives false.
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteDirectory(String directoryPath) {
        Path path = Paths.get(directoryPath);

        try {
            // The reverse order puts each path after its children, so files and subfolders are
            // deleted before the folders that contain them. Each failure is logged and the walk
            // continues.
            Files.walk(path)
                    .sorted((p1, p2) -> -p1.compareTo(p2)) // 逆序排序，子文件的删除在父文件之前
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                            System.out.println("Deleted: " + p);
                        } catch (IOException e) {
                            System.err.println("Failed to delete: " + p);
                            e.printStackTrace();
                        }
                    });
            System.out.println("Directory deleted successfully: " + path);
        } catch (IOException e) {
            System.err.println("Failed to delete directory: " + path);
            e.printStackTrace();
        }
    }


    public static void mergeFiles(File[] files, String targetFilePath) {
    }

    private void asyncMergeFilePart(FileChannel targetFileRaChannel, FileChannel partFileRaChannel, long partPosition) {
        //因为MappedByteBuffer.get(byte[] dest)的dest数组在java堆里，所以一次转换的数据大小不能超过java堆大小，
        //分片过大不适合使用该方法一次性读取
        try {
            long currentPartLength = partFileRaChannel.size();
            MappedByteBuffer partFileRaMapped = partFileRaChannel.map(FileChannel.MapMode.READ_ONLY, 0, partFileRaChannel.size());
            MappedByteBuffer targetFileRaMapped = targetFileRaChannel.map(FileChannel.MapMode.READ_WRITE, partPosition, currentPartLength);
            byte[] partFileArr = new byte[(int) currentPartLength];
            partFileRaMapped.get(partFileArr);
            targetFileRaMapped.put(partFileArr);
            // 映射内存无法直接释放，需要主动调用cleaner()释放
            Cleaner inMLocalCleaner = ((DirectBuffer) partFileRaMapped).cleaner();
            if (inMLocalCleaner != null) {
                inMLocalCleaner.clean();
            }
            Cleaner outMLocalCleaner = ((DirectBuffer) targetFileRaMapped).cleaner();
            if (outMLocalCleaner != null) {
                outMLocalCleaner.clean();
            }
        } catch (Exception e) {
        }
    }

    public Boolean checkMD5(MultipartFileParam multipartFileParam) {
        // Records the bare file name that uploadAppendFile's chunk 0 later prefixes with the task
        // folder, then returns true only when the stored MD5 for this name and upload type equals
        // the request's.
        StaticStringQueue.fileName = multipartFileParam.getFileName();
        if (StringUtils.isNotEmpty(System.getProperty(multipartFileParam.getFileName() + multipartFileParam.getUploadType()))) {
            String md5 = System.getProperty(multipartFileParam.getFileName() + multipartFileParam.getUploadType());
            if (md5.equals(multipartFileParam.getFileMd5())) {
                return true;
            }
        }
        return false;
    }

    public static class ResultDto {
        boolean success;
        String msg;
        Object data;

        public ResultDto() {
        }

        public ResultDto(boolean type, String msg) {
            this.success = type;
            this.msg = msg;
        }

        public ResultDto(boolean type, String msg, Object data) {
            this.success = type;
            this.msg = msg;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    /**
     * 从ZIP文件中解压指定的文件
     * <p>
     * 按路径逐个查找指定条目并解压到目标目录，目标目录不存在时会自动创建
     *
     * @param zipFile         源ZIP文件
     * @param destDir         解压目标目录
     * @param filesToExtract  需要解压的文件路径列表
     * @throws IOException 当ZIP文件不存在或解压过程出现错误时抛出
     */
    private void extractFilesFromZip(File zipFile, File destDir, List<String> filesToExtract) throws IOException {
        // A missing archive is an error, but the destination directory is created when needed.
        if (!zipFile.exists()) {
            throw new IOException("ZIP文件不存在: " + zipFile.getAbsolutePath());
        }

        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // UTF-8失败时自动尝试GBK
        org.apache.commons.compress.archivers.zip.ZipFile zip = null;
        try {
            zip = new org.apache.commons.compress.archivers.zip.ZipFile(zipFile, "UTF-8");
        } catch (IOException utf8Ex) {
            logger.warn("UTF-8 打开 ZIP 失败，尝试 GBK。原因: " + utf8Ex.getMessage());
            zip = new org.apache.commons.compress.archivers.zip.ZipFile(zipFile, "GBK");
        }
        try {
            for (String filePath : filesToExtract) {
                // 同时兼容正斜杠和反斜杠两种路径分隔符，以及带./前缀的路径
                ZipArchiveEntry entry = zip.getEntry(filePath);
                if (entry == null) {
                    entry = zip.getEntry(filePath.replace("/", "\\"));
                }
                if (entry == null) {
                    entry = zip.getEntry("./" + filePath);
                }
                if (entry == null) {
                    logger.warn("ZIP文件中未找到文件: " + filePath);
                    continue;
                }

                // The entry's full path is kept under destDir:
                // "e-monitor/conf/version/message.json" is written to
                // destDir/e-monitor/conf/version/message.json.
                File outputFile = new File(destDir, filePath);

                File parentDir = outputFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                try (InputStream is = zip.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(outputFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                }
            }
        } finally {
            // Closing in finally releases the archive even when one entry fails part way.
            zip.close();
        }
    }

    /**
     * 执行升级前的准备工作
     * <p>
     * 用单独的ClassLoader加载规则相关jar包，并调用其中的 beforeMethod
     *
     * @return beforeMethod 返回的消息，出现异常时返回null
     */
    private String beforeDoingMethod() {
        // 规则相关jar包的路径
        String uiJarPath = masterAndAgentPackagePath + "e-monitor/app/update/rules/rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar";
        // Both jar paths point at files that getPackageMessage extracts just before calling this,
        // so the call order matters.
        String baseJarPath = masterAndAgentPackagePath + "e-monitor/app/update/rules/rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar";
        URLClassLoader classLoader = null;
        try {
            List<URL> urlList = new ArrayList<>();
            // Every jar in the web app's WEB-INF/lib is added alongside the two rule jars, so
            // classes in the new rule jars can find their dependencies.
            File jarFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF/lib/");
            File[] files = jarFile.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".jar")) {
                    urlList.add(new URL("file:" + file.getPath()));
                }
            }
            urlList.add(new URL("file:" + uiJarPath));
            urlList.add(new URL("file:" + baseJarPath));
            // The application class loader is the parent, so classes already loaded by the
            // application are shared with the loaded service rather than loaded twice.
            classLoader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]),SpringContextUtil.getApplicationContext().getClassLoader());
            Class<?> aesUtilsClass = classLoader.loadClass("weaver.monitor.rule.common.ui.imservice.service.MonitorRuleService");
            Object masterMonitorCheckServiceInstance = aesUtilsClass.newInstance();
            Method beforeMethod = aesUtilsClass.getDeclaredMethod("beforeMethod");
            // beforeMethod is called on a new instance. Any failure, including a missing class,
            // method or jar, is printed and gives null, which getPackageMessage treats as no
            // objection.
            return (String) beforeMethod.invoke(masterMonitorCheckServiceInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
