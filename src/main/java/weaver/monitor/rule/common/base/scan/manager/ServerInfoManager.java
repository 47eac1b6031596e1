/*
 * Keeps the monitor's server_info records in step with installed and scanned services, and derives
 * each service's run state from stored status codes, HTTP probes and recent warnings. Scans and
 * install events enter through putServerInfo, putInstallServerInfo, updateAllServerStatus and
 * updateAccessStatusById, which match them to existing rows and then insert or update through
 * ServerInfoMapper. The read methods mostly group or filter the full result of getAllServerInfos
 * in memory. A properties file under the external config directory can hold the same records:
 * saveEnvIntoProp writes it and readEnvFromProp replays it through putServerInfo. Instances come
 * from getInstance, and the static Properties objects are shared by every instance.
 */
package weaver.monitor.rule.common.base.scan.manager;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ContainerServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClientWithEnv;
import weaver.monitor.rule.common.constant.ContainerType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.constant.ServerState;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.WaringMessage;
import weaver.monitor.vo.dto.WaringMessageDTO;
import weaver.monitor.vo.output.check.CheckAccessResult;

@SuppressWarnings("unchecked")
public class ServerInfoManager {

    protected final static Logger logger = Logger.getLogger(ServerInfoManager.class);
    /**
     * Instance field initializers run before the constructor body, so this template and
     * serverInfoMapper below are already set when the constructor creates triggers.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Holds scanned services that are not installed, keyed by getIpPortServerName, so a later scan
     * of the same ip, port and name replaces the earlier entry; it lives only in memory until
     * saveNoInstallIntoProp writes it out.
     */
    private Map<String, ServerInfo> noInstallServerInfos;
    /**
     * LOCAL and ROBOT are the string forms of isMasterNode that getNodeKeyMap uses as group keys.
     */
    public static final String LOCAL = "1"; //本地服务器
    public static final String ROBOT = "0"; //远程主机
    public static final String JOINER = ".";
    /**
     * Names kept out of the Java-service results; isJavaServer checks this list, and
     * getAllE10JavaServerInfos repeats the same four names in its own local list.
     */
    public static final List<String> notJavaServers = new ArrayList<String>(){{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
    }};

    /**
     * Runs once for each holder instance; it makes sure the local machine and local agent are
     * registered before any trigger is created.
     */
    ServerInfoManager() {

        // Later lookups such as isMasterMonitor depend on the local machine record, so it is
        // created here when it is missing.
        if (MachineInfoManager.getInstance().getLocalMachine() == null) {
            // 强制初始化
            MachineInfoManager.getInstance().setLocalMachine();
        }

        // A null or empty agent map counts as unregistered, and the local agent is registered in
        // that case.
        Map<String,Object> agent = MonitorAgentManager.getInstance().getLocalAgent();
        if(agent == null || agent.size() == 0){
            MonitorAgentManager.getInstance().setLocalAgent();
        }
        // The classic deployment and the new container deployment each get their own pair of
        // update and insert triggers, and each create call has its own try so that a failure in
        // one does not stop the next.
        if(!ContainerUtil.isNewContainerDeploy()){
            //创建触发器
            try{
                serverInfoMapper.createUpdateTrigger();
            }catch (Exception e){
            }
            try{
                serverInfoMapper.createInsertTrigger();
            }catch (Exception e){
            }
        } else {
            try{
                serverInfoMapper.createUpdateContainerTrigger();
            }catch (Exception e){
            }
            try{
                serverInfoMapper.createInsertContainerTrigger();
            }catch (Exception e){
            }
        }
        // The server-info trigger is dropped and then created again; because each call swallows
        // its own exception, the create still runs when the drop fails.
        try{
            serverInfoMapper.dropServerInfoTrigger();
        }catch (Exception e){
        }
        try{
            serverInfoMapper.createUpdateServerInfoTrigger();
        }catch (Exception e){
        }

        envConfProp.getProperty("sort");

        // A ConcurrentHashMap rejects null keys, which putNoInstallServerInfo relies on by
        // catching the resulting exception.
        this.noInstallServerInfos = new ConcurrentHashMap<>();
    }

    /**
     * Builds an in-memory ServerInfo from a raw server-machine row with snake_case keys. Each key
     * read here must be present and non-null because toString is called on it. Only the machine id
     * is copied into the new MachineInfo, and the machine name is looked up only to set the master
     * flag.
     */
    public ServerInfo makeServerMachineToServerInfo(Map<String, Object> serverMachine){
        String machineName = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.get("machine_id").toString()).getMachineName();
        MachineInfo machineInfo = new MachineInfo();
        machineInfo.setId(serverMachine.get("machine_id").toString());
        ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
        // The enable flag is "1" only when deleted is "0", enable is "1" and status is "4", so a
        // row with status 3 gives "0". The script paths are install_path plus /bin, for example
        // /opt/svc/bin/startup.sh, and isMasterNode is 1 only when the machine name equals the
        // fixed master-node name.
        ServerInfo serverInfo = serverInfoBuilder.ID(serverMachine.get("id").toString())
                .machineInfo(machineInfo)
                .serverName(serverMachine.get("server_name").toString())
                .servertype(serverMachine.get("server_type").toString())
                .serverport(serverMachine.get("server_port").toString())
                .serverDir(serverMachine.get("install_path").toString())
                .startServerSh(serverMachine.get("install_path") + "/bin/startup.sh")
                .startServerShDir(serverMachine.get("install_path").toString() + "/bin")
                .stopServerSh(serverMachine.get("install_path").toString() + "/bin/shutdown.sh")
                .stopServerShDir(serverMachine.get("install_path").toString() + "/bin")
                .enable("0".equals(serverMachine.get("deleted").toString()) && "1".equals(serverMachine.get("enable").toString()) && "4".equals(serverMachine.get("status").toString()) ? "1" : "0")
                .installStatus(Integer.parseInt(serverMachine.get("status").toString()))
                .isInstalled(1)
                .isMasterNode("运维平台主节点".equals(machineName) ? 1 : 0)
                .build();

        return serverInfo;
    }

    /**
     * Returns true only when the mapper reports at least one deleted row.
     */
    public boolean deleteServer(String serverId){
        return serverInfoMapper.deleteById(serverId) > 0;
    }

    /**
     * The holder is initialized on the first getInstance call, and at that point it builds both
     * managers, even when only one of them is asked for.
     */
    private static class ServerInfoManagerHolder {
        private final static ServerInfoManager SERVER_INFO_MANAGER = new ServerInfoManager();
        private final static ServerInfoContainerManager SERVER_INFO_CONTAINER_MANAGER = ServerInfoContainerManager.getInstance();
    }

    /**
     * The container manager is returned only for UPGRADE actions under the new container
     * deployment; every other case gets the base manager. Because the container manager is
     * returned as a ServerInfoManager, it shares this class's API.
     */
    public static ServerInfoManager getInstance(ActionType actionType) {
        if(actionType == ActionType.UPGRADE && ContainerUtil.isNewContainerDeploy()){
            return ServerInfoManagerHolder.SERVER_INFO_CONTAINER_MANAGER;
        }

        return ServerInfoManagerHolder.SERVER_INFO_MANAGER;
    }

    /**
     * Both file paths are computed once when the class loads, from the external config directory
     * that RuntimeUtil reports at that moment.
     */
    public static String envFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "env.properties";

    public static String noInstallServerFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "noInstallServer.properties";

    public static File envFile = new File(envFilePath);

    public static File noInstallServerFile = new File(noInstallServerFilePath);

    /**
     * These are static and shared by every instance. readEnvFromProp replaces envConfProp, and
     * saveEnvIntoProp only adds keys to it.
     */
    private static Properties envConfProp = new Properties();
    private static Properties noInstallServerProp = new Properties();
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    public static class ClearServerInfoException extends Exception {
        public ClearServerInfoException(String message) {
            super(message);
        }
    }

    /**
     * Upserts a scanned service by matching ip, port and name, with the "-service" variant as a
     * fallback. Any Throwable is printed and swallowed, so callers never see a failure.
     */
    public void putServerInfo(ServerInfo serverInfo) {
        try {

            // An empty result means that no stored row matches under either name form, and only
            // that case leads to an insert.
            List<ServerInfo> serverInfos = formatExpServerName(serverInfo);
            if (serverInfos.size() > 0 ) {
                //目前改动只针对微服件
                if (!"redis".equals(serverInfo.getServerName())){
                    // Updates go ahead for redis and for E10_MICRO services other than weaver-im;
                    // for example, an around_server that is not named redis returns here without
                    // any change.
                    if (!"E10_MICRO".equals(serverInfo.getServertype()) || "weaver-im".equals(serverInfo.getServerName())) {
                        return;
                    }
                }

                // These two names return before the update, even when they are of type E10_MICRO.
                if ("weaver-serverless".equals(serverInfo.getServerName())){
                    return;
                }

                if ("ecode-ide".equals(serverInfo.getServerName())){
                    return;
                }

                // With several matches, the row whose id equals the incoming id is kept and the
                // others are disabled. When none of the ids match, no row is disabled and the
                // first match is updated.
                ServerInfo oldServerInfo = serverInfos.get(0);
                //存在重复数据时，将其余记录的enable改为0
                if (serverInfos.size() > 1) {
                    // findId controls both the choice of row to keep and whether any row gets
                    // disabled.
                    boolean findId = false;
                    for (ServerInfo serverInfo1 : serverInfos) {
                        if (serverInfo1.getId().equals(serverInfo.getId())) {
                            findId = true;
                            oldServerInfo = serverInfo1;
                            break;
                        }
                    }
                    // Disabling goes through updateByServerId, so it writes every field of those
                    // rows, not only enable.
                    if (findId) {
                        for (ServerInfo serverInfo1 : serverInfos) {
                            if (!serverInfo1.getId().equals(serverInfo.getId())) {
                                serverInfo1.setEnable("0");
                                updateByServerId(serverInfo1);
                            }
                        }
                    }
                }

                // The incoming record takes the stored id, so the update lands on the existing row
                // and not on the scanner's id.
                serverInfo.setId(oldServerInfo.getId());
                // A record without a status is logged and skipped, so nothing is written for it.
                if (serverInfo.getServerstatus() == null || serverInfo.getId().equals("null")) {
                    logger.error("putServerStatus error!,{}", serverInfo);
                    return;
                }
                this.updateByServerId(serverInfo);
            } else {
                //全新插入
                if (serverInfoMapper.getByID(serverInfo.getId()).size() <= 0) {
                    // The insert happens only when no row already has this id; this stops a second
                    // insert when ip, port or name have changed but the id has not.
                    serverInfoMapper.add(serverInfo);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateByServerId(ServerInfo serverInfo){
        serverInfoMapper.updateByServerId(serverInfo);
    }

    public void updateServerStatus(ServerInfo serverInfo){
        serverInfoMapper.updateServerStatus(serverInfo);
    }

    /**
     * Matches by machine name and server name, keeping only E10_MICRO rows or a front-end row
     * named e10-front (compared without case). If a match exists, no insert happens; the caller's
     * object takes the first match's id and the method returns true.
     */
    public boolean addServerInfoInContainerEnv(ServerInfo serverInfo) {
        List<ServerInfo> serverInfos = this.getServerInfosByMachineNameAndServerName(
                serverInfo.getMachineInfo().getMachineName(), serverInfo.getServerName()
        ).stream().filter(serverInfo1 -> serverInfo1.getServertype().equals("E10_MICRO") || StringUtils.equalsIgnoreCase(serverInfo1.getServerName(),"e10-front"))
                .collect(Collectors.toList());
        // Returns false only when the mapper inserts zero rows.
        if (serverInfos.size() == 0) {
            return serverInfoMapper.add(serverInfo) > 0;
        } else {
            serverInfo.setId(serverInfos.get(0).getId());
            return true;
        }
    }

    /**
     * Looks up by ip, port and name and, when that finds nothing, tries again with the name's
     * "-service" form toggled. For example, "foo-service" is retried as "foo" and "foo" as
     * "foo-service". A copy is changed so that the caller's object keeps its original name.
     */
    private List<ServerInfo> formatExpServerName(ServerInfo serverInfo) {
        List<ServerInfo> serverInfos = getServerInfosByIpPortServerName(serverInfo);
        if (serverInfos == null || serverInfos.size() == 0) {
            ServerInfo temp = new ServerInfo();
            BeanUtils.copyProperties(serverInfo, temp);
            // The suffix test trims the name, but replace runs on the untrimmed name and removes
            // every "-service" in it, not just a trailing one.
            temp.setServerName(serverInfo.getServerName().trim().endsWith("-service") ? serverInfo.getServerName().replace("-service","") : serverInfo.getServerName() + "-service");
            List<ServerInfo> serverInfos_service = getServerInfosByIpPortServerName(temp);
            if (serverInfos_service != null) {
                serverInfos.addAll(serverInfos_service);
            }
        }
        return serverInfos;
    }

    /**
     * Upserts the server_info row that mirrors an install record, keyed by the install record's
     * id. Any Throwable is printed and swallowed.
     */
    public void putInstallServerInfo(ServerMachine serverMachine) {
        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setId(serverMachine.getId());
            serverInfo.setServertype(serverMachine.getServerType());
            serverInfo.setServerName(serverMachine.getServerName());
            serverInfo.setMachineInfo(machineInfo);
            serverInfo.setInstallStatus(serverMachine.getStatus());
            //如果安装了服务，但端口为空，就给-1
            serverInfo.setServerport(StringUtils.isBlank(serverMachine.getServerPort()) ? "-1" : serverMachine.getServerPort());
            serverInfo.setServerDir(serverMachine.getInstallPath());
            serverInfo.setInstallPath(serverMachine.getInstallPath());
            serverInfo.setServerUrl("http://" + machineInfo.getIp() + ":" + serverMachine.getServerPort());
            // File(parent, "/bin/startup.sh") appends the child to the install path, which gives
            // <installPath>/bin/startup.sh, and getAbsolutePath resolves a relative install path
            // against the working directory.
            serverInfo.setStartServerSh(new File(serverMachine.getInstallPath(), "/bin/startup.sh").getAbsolutePath());
            serverInfo.setStartServerShDir(new File(serverMachine.getInstallPath(), "/bin").getAbsolutePath());
            serverInfo.setStopServerSh(new File(serverMachine.getInstallPath(), "/bin/shutdown.sh").getAbsolutePath());
            serverInfo.setStopServerShDir(new File(serverMachine.getInstallPath(), "/bin").getAbsolutePath());
            serverInfo.setIsInstalled(1);
            // The container-deploy code depends on whether ServiceUtil classes this service name
            // as a Docker deployment.
            serverInfo.setIsContainerDeploy(ServiceUtil.isDockerDeploy(serverMachine.getServerName()) ? ContainerType.DEPLOY_DOCKER.getContainerType() : ContainerType.DEPLOY_NORMAL.getContainerType());
            serverInfo.setIsMasterNode(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()) ? 1 : 0);
            // The default is disabled; enabled requires status 4, deleted 0 and enable 1. A null
            // in any of these three throws when intValue is called, and the record is then skipped
            // by the catch.
            serverInfo.setEnable("0");
            if (serverMachine.getStatus().intValue() == 4 && serverMachine.getDeleted().intValue() == 0 && serverMachine.getEnable().intValue() == 1) {
                serverInfo.setEnable("1");
            }
            // existServerId returns false on a database error as well, so in that case an insert
            // is tried.
            boolean existServerId = existServerId(serverInfo.getId());
            if (existServerId) {
                updateByServerId(serverInfo);
            } else {
                serverInfoMapper.add(serverInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updatePortById(Integer serverPort, String id) {
        serverInfoMapper.updateServerPortById(serverPort, id);
    }

    /**
     * Only stores the record in memory, replacing any earlier one with the same ip-port-name key;
     * saveNoInstallIntoProp must be called to write it to disk.
     */
    public void putNoInstallServerInfo(ServerInfo serverInfo) {
        try {
            // If getIpPortServerName returns null, the ConcurrentHashMap throws a
            // NullPointerException, and the record is only logged.
            this.noInstallServerInfos.put(serverInfo.getIpPortServerName(), serverInfo);
        } catch (Exception e) {
            logger.error("putNoInstallServerInfo error!,{}", serverInfo);
        }
    }

    /**
     * Groups every row by isMasterNode turned into a string, so the keys are "1", "0" or "null".
     * Each list keeps the order in which queryAll returned the rows.
     */
    public Map<String, List<ServerInfo>> getNodeKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            // Concatenating with an empty string turns a null flag into the key "null" rather than
            // throwing.
            String node = serverInfo.getIsMasterNode() + "";
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(node)) {
                serverInfos = rs.get(node);
            }
            serverInfos.add(serverInfo);
            rs.put(node, serverInfos);
        }
        return rs;
    }

    /**
     * HashMap accepts a null key, so rows with no server type are grouped under null.
     */
    public Map<String, List<ServerInfo>> getServerTypeKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            String servertype = serverInfo.getServertype();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(servertype)) {
                serverInfos = rs.get(servertype);
            }
            serverInfos.add(serverInfo);
            rs.put(servertype, serverInfos);
        }
        return rs;
    }

    public Map<String, List<ServerInfo>> getIpPortServerNameKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            String ipPortServerName = serverInfo.getIpPortServerName();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(ipPortServerName)) {
                serverInfos = rs.get(ipPortServerName);
            }
            serverInfos.add(serverInfo);
            rs.put(ipPortServerName, serverInfos);
        }
        return rs;
    }

    public Map<String, List<ServerInfo>> getIdKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            String id = serverInfo.getId();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(id)) {
                serverInfos = rs.get(id);
            }
            serverInfos.add(serverInfo);
            rs.put(id, serverInfos);
        }
        return rs;
    }

    /**
     * getMachineInfo must be non-null for every row here, because the ip is read from it with no
     * check.
     */
    public Map<String, List<ServerInfo>> getIpKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            String ip = serverInfo.getMachineInfo().getIp();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(ip)) {
                serverInfos = rs.get(ip);
            }
            serverInfos.add(serverInfo);
            rs.put(ip, serverInfos);
        }
        return rs;
    }

    public Map<String, List<ServerInfo>> getServerNameKeyMap() {
        Map<String, List<ServerInfo>> rs = new HashMap<>();
        for (ServerInfo serverInfo : this.getAllServerInfos()) {
            String serverName = serverInfo.getServerName();
            List<ServerInfo> serverInfos = new ArrayList<>();
            if (rs.containsKey(serverName)) {
                serverInfos = rs.get(serverName);
            }
            serverInfos.add(serverInfo);
            rs.put(serverName, serverInfos);
        }
        return rs;
    }

    /**
     * Keeps the rows whose machine isMasterMonitor reports as the master. This is worked out per
     * machine and does not read the stored isMasterNode flag.
     */
    public List<ServerInfo> getLocalServerInfos() {
        return this.getAllServerInfos().stream().filter(serverInfo -> {
            return MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        }).collect(Collectors.toList());
    }

    /**
     * The list built by getLocalServerInfos is new, so filtering it in place does not touch any
     * shared data.
     */
    public List<ServerInfo> getLocalE10ServerInfos() {
        return getE10ServerInfoList(getLocalServerInfos());
    }

    /**
     * Returns null, not an empty list, when no row has isMasterNode 0.
     */
    public List<ServerInfo> getRobotServerInfos() {
        return this.getNodeKeyMap().get(ROBOT);
    }

    public List<ServerInfo> getAllServerInfos() {
        return serverInfoMapper.queryAll();
    }

    /**
     * Each call queries the E10_MICRO rows again and drops the four non-Java names.
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return getServerInfosByType("E10_MICRO")
                .stream()
                .filter(serverInfo -> {
                    List<String> notJavaServers = new ArrayList<String>(){{
                        add("ecode-ide");
                        add("weaver-serverless");
                        add("weaver-im");
                        add("weaver-im-leveldb");
                    }};
                    if(!notJavaServers.contains(serverInfo.getServerName())){
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
    }

    /**
     * True only when an E10_MICRO row has this id and its name is not in notJavaServers; ids of
     * other types always give false.
     */
    public boolean isJavaServer(String serverId){
        Optional<ServerInfo> serverInfo = getServerInfosByType("E10_MICRO").stream().filter(info -> info.getId().equals(serverId)).findFirst();
        return serverInfo.isPresent() && !notJavaServers.contains(serverInfo.get().getServerName());
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        return serverInfoMapper.getServerInfosByIp(ip);
    }

    public List<ServerInfo> getServerInfosByMachineId(String machineId) {
        return serverInfoMapper.getServerInfosByMachineId(machineId);
    }

    public List<ServerInfo> getServerInfosByMachineNameAndServerName(String machineName, String serverName) {
        return serverInfoMapper.getServerInfosByMachineNameAndServerName(machineName, serverName);
    }

    public List<ServerInfo> getServerInfosLikeIp(String ip) {
        return serverInfoMapper.getServerInfosLikeIp(ip);
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return serverInfoMapper.getServerInfosByServerName(serverName);
    }

    public List<ServerInfo> getServerInfosLikeServerName(String serverName) {
        return serverInfoMapper.getServerInfosLikeServerName(serverName);
    }

    public List<ServerInfo> getServerInfosByDeploy(Integer isContainerDeploy) {
        return serverInfoMapper.getServerInfosByContainerDeploy(isContainerDeploy);
    }

    /**
     * Converts the enum values to their Integer codes so that the mapper can match any of the
     * given deployment kinds.
     */
    public List<ServerInfo> getServerInfosInDeploy(ContainerType... containerTypes) {
        return serverInfoMapper.getServerInfosInContainerDeploys(Arrays.stream(containerTypes).map(ContainerType::getContainerType).collect(Collectors.toList()).toArray(new Integer[0]));
    }

    /**
     * "ecology" is an alias for E10_MICRO, so both return the same rows.
     */
    public List<ServerInfo> getServerInfosByType(String type) {
        if ("ecology".equals(type)) {
            type = "E10_MICRO";
        }
        return serverInfoMapper.getServerInfosByType(type);
    }

    /**
     * Uses the same "ecology" alias as getServerInfosByType; the other filters go to the mapper
     * unchanged.
     */
    public IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page,String type,Integer status,List<String> keywords,Integer cold,Integer attach,Long roleId,String serverId){
        if ("ecology".equals(type)) {
            type = "E10_MICRO";
        }
        return serverInfoMapper.getByTypeAndKeywordAndStatusForPage(page,type,status,keywords,cold,attach,roleId,serverId);
    }

    public IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page,Integer status,List<String> keywords){
        return serverInfoMapper.getByKeywordAndStatusForPage(page,status,keywords);
    }

    /**
     * The caller's record must have MachineInfo set, because the ip is read from it.
     */
    public List<ServerInfo> getServerInfosByIpPortServerName(ServerInfo serverInfo) {
        return serverInfoMapper.getServerInfosByIpPortServerName(serverInfo.getMachineInfo().getIp(), serverInfo.getServerport(), serverInfo.getServerName());
    }

    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        return serverInfoMapper.getServerInfoByServerNameOrServerInclude(serverName);
    }

    public List<ServerInfo> getServerInfosByID(String id) {
        return serverInfoMapper.getServerInfosByID(id);
    }

    /**
     * Counts rows directly through JDBC. When the query fails, count stays 0 and the method
     * returns false, so a database error looks the same as a missing id.
     */
    public boolean existServerId(String id) {
        Integer count = 0;
        try {
            String sql = "select count(*) from server_info where id=?";
            count = jdbcTemplate.queryForObject(sql, new Object[]{id}, Integer.class);
        } catch (Exception e) {
            logger.error("existServerId error", e);
        }
        return count != null && count > 0;

    }

    /**
     * Uses only the first row for the id, and returns an empty string both when there is no row
     * and when its name is empty.
     */
    public String getServerNameByID(String id) {
        final String BLANK = "";

        List<ServerInfo> serverInfos = serverInfoMapper.getServerInfosByID(id);
        if (CollectionUtils.isEmpty(serverInfos)) {
            return BLANK;
        }

        ServerInfo serverInfo = serverInfos.get(0);
        String serverName = serverInfo.getServerName();
        if (StringUtils.isEmpty(serverName)) {
            return BLANK;
        }

        return serverName;
    }

    /**
     * Refreshes status for every stored row against the services found by the latest scan and
     * returns all stored rows, updated in memory. Scanned services that match no row are added
     * only when the allow-scanning-into-storage setting is on.
     */
    public List<ServerInfo> updateAllServerStatus(List<ServerInfo> activatedServers) {
        List<ServerInfo> serverInfos = this.getAllServerInfos();
        // Starts as a copy of every scanned service; matched entries are removed, so the services
        // left at the end are new ones.
        List<ServerInfo> scanServers = new ArrayList<>(activatedServers);
        for (ServerInfo serverInfo : serverInfos) {
            // Only rows on the master machine are matched against scan results; rows on other
            // machines get their status from their type-specific action alone.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                boolean flag = true;
                for (ServerInfo activatedServer : activatedServers) {
                    try {
                        // A row matches when the scanned id contains the stored id, or when the
                        // ports are equal and both directories resolve to the same absolute path.
                        // Several scanned entries can match one row, because continue moves on to
                        // the next scanned entry rather than leaving the loop.
                        if (activatedServer.getId().contains(serverInfo.getId()) || (serverInfo.getServerport().equals(activatedServer.getServerport()) && new File(serverInfo.getServerDir()).getAbsolutePath().equals(new File(activatedServer.getServerDir()).getAbsolutePath()))) {
                            // copyProperties overwrites every readable property of the stored row,
                            // including its id, with the scanned values before getAccess checks
                            // it.
                            BeanUtils.copyProperties(activatedServer, serverInfo);
                            ServerAction.getInstance().getAccess(serverInfo);
                            flag = false;
                            // Matching uses the scanned id, which after the copy above is also the
                            // row's id.
                            scanServers.removeIf(si -> si.getId().equals(activatedServer.getId()));
                            continue;
                        }
                    } catch (Exception e) {
                        logger.error("updateAllServerStatus error!", e.getMessage());
                    }
                }
                // Unmatched local rows go to a status action chosen by type or name, and any other
                // service is marked with status 1, which getServerState reports as stopped.
                if(flag){
                    if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())) {
                        try {
                            AroundServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())) {
                        try {
                            ContainerServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("weaver-im-leveldb".equals(serverInfo.getServerName())){
                        try {
                            ImLevelDBServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if ("weaver-im".equals(serverInfo.getServerName())){
                        try {
                            ImServerAction.getInstance().getStatus(serverInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        serverInfo.setServerstatus(1);
                        this.updateServerStatus(serverInfo);
                    }
                }

            } else {
                //不是主节点的远程服务器
                if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())) {
                    // Remote rows have no default branch, so a remote service outside these types
                    // and names keeps its stored status.
                    try {
                        AroundServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName())) {
                    try {
                        ContainerServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("weaver-im-leveldb".equals(serverInfo.getServerName())){
                    try {
                        ImLevelDBServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if ("weaver-im".equals(serverInfo.getServerName())){
                    try {
                        ImServerAction.getInstance().getStatus(serverInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // The setting defaults to "0", which keeps unmatched scanned services out of the returned
        // list.
        String asiis = SystemSetting.getProperty("allow-scanning-into-storage", "0");
        if (!"0".equals(asiis)){
            for (ServerInfo serverInfo : scanServers) {
                // Each leftover scanned service has its package name replaced by the registered
                // service name when MicroServerManager knows one.
                String realServerName = MicroServerManager.getInstance().getServerNameByPackageName(serverInfo.getServerName());
                if (StringUtils.isNotEmpty(realServerName)){
                    serverInfo.setServerName(realServerName);
                }
            }

            // The extra entries are only added to the returned list; this method does not write
            // them to the database.
            serverInfos.addAll(scanServers);
        }

        // The returned list is the queried list, so callers receive the updated in-memory rows
        // plus any appended scan entries.
        return serverInfos;
    }

    public void updateInstallStatus(ServerInfo serverInfo){
        serverInfoMapper.updateInstallStatus(serverInfo);
    }

    /**
     * Probes the service over HTTP and maps the result to status 6 (reachable) or 5 (down), which
     * getServerState reads later. Off the master machine, outside the new container deployment,
     * there is no probe and the status already on the record is saved as it is.
     */
    public ServerInfo updateAccessStatusById(ServerInfo serverInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) || ContainerUtil.isNewContainerDeploy()) {
            //主节点或容器部署
            Integer code = -1;
            // code starts at -1, so if the probe throws, the mapping below gives status 5.
            String error = null;
            try {
                // The probe path and timeout depend on the service name: file-online and ecode-ide
                // are probed at their root with 10 seconds.
                if ("weaver-file-online".equals(serverInfo.getServerName()) || serverInfo.getServerName().contains("ecode-ide")) {
                    final HttpClientWithEnv.HttpResponse response = HttpClientWithEnv.get(serverInfo, "", 10000);
                    code = response.getCode();
                    error = response.getError();
                } else if (serverInfo.getServerName().contains("weaver-serverless")) {
                    // The serverless check uses a 5-second timeout and also requires the body,
                    // after trimming, to be exactly "health"; any other body replaces the code
                    // with 405, which maps to down.
                    HttpClientWithEnv.HttpResponse response = HttpClientWithEnv.get(serverInfo, "/api/ecode/serverless/schedule/health", 5000);
                    code = response.getCode();
                    String content = response.getContent();
                    if(!StringUtils.equals(content.trim(),"health")){
                        logger.error("serverless健康检查接口返回:{}", content);
                        code = 405;
                        error = response.getError() == null ? content : response.getError();
                    }
                } else if (serverInfo.getServerName().contains("-gateway")) {
                    // 先请求根路径
                    HttpClientWithEnv.HttpResponse response = HttpClientWithEnv.get(serverInfo, "", 10000);
                    code = response.getCode();
                    // The gateway is probed at its root first, and only a null or 404 result leads
                    // to a second request to /actuator/health, whose code and error then replace
                    // the first ones.
                    if (code == null || code == 404) {
                        // 无响应或404时，再检测/actuator/health
                        response = HttpClientWithEnv.get(serverInfo, "/actuator/health", 10000);
                        code = response.getCode();
                    }
                    error = response.getError();
                } else if ("weaver-intunifyauth-backserver".equals(serverInfo.getServerName()) || "weaver-intunifyauth-backserver-service".equals(serverInfo.getServerName())) {
                    // Both the plain and the "-service" names of this backserver use its own
                    // health page; every other service uses /remote/emonitor/health.
                    HttpClientWithEnv.HttpResponse response = HttpClientWithEnv.get(serverInfo, "/remote/health.jsp", 10000);
                    code = response.getCode();
                    error = response.getError();
                } else {
                    HttpClientWithEnv.HttpResponse response = HttpClientWithEnv.get(serverInfo, "/remote/emonitor/health", 10000);
                    code = response.getCode();
                    error = response.getError();
                }
                logger.info("updateAccessStatus:url:" + serverInfo.getServerUrl() + "/remote/emonitor/health,code:" + code + ",e:" + error);

            } catch (Exception e) {
                logger.error("检测访问状态错误!{}:{}", serverInfo.getServerUrl(), e.getMessage());
                logger.error("检测访问状态错误!", e);
                e.printStackTrace();
                error = e.getMessage();
            }
            // Mapping examples: null gives 5; 200 or 401 gives 6; 400, 402, 500 and the initial -1
            // give 5.
            if (code == null) {
                serverInfo.setServerstatus(5);
            } else if (code < 402 && code != -1 && code != 400) {
                serverInfo.setServerstatus(6);
            } else {
                //ecode-ide与serverless返回404也视为正常
                if (serverInfo.getServerName().contains("ecode-ide") || serverInfo.getServerName().contains("weaver-serverless")){
                    // For ecode-ide and serverless, 404 also counts as reachable, so it gives 6
                    // and not 5.
                    if (code==404){
                        serverInfo.setServerstatus(6);
                    }else {
                        serverInfo.setServerstatus(5);
                    }
                }else {
                    serverInfo.setServerstatus(5);
                }
            }
            // The error text, which is null after a clean probe, is kept as the access-check
            // message.
            serverInfo.setAccessStatus(CheckAccessResult.builder().msg(error).build());
        }

        // The status is saved on both paths, so a remote record is still written with the status
        // it came in with.
        this.updateServerStatus(serverInfo);
        return serverInfo;
    }

    /**
     * Filters a scan result in place. Missing redis directories are first repaired, then services
     * whose directory does not exist are dropped, along with the one whose directory is the base
     * directory named by a system property.
     */
    public List<ServerInfo> scanAfterOperation(List<ServerInfo> serverInfos) {

        for (ServerInfo serverInfo : serverInfos) {
            // Applies only to redis around-servers on the master machine whose recorded directory
            // does not exist.
            if ("around_server".equals(serverInfo.getServertype()) && "redis".equals(serverInfo.getServerName()) && MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                File redisDir = new File(serverInfo.getServerDir());
                if (redisDir.exists()) {
                    continue;
                }
                // The port is appended directly to the path, so /opt/redis with port 6379 is
                // retried as /opt/redis6379.
                File realRedisDir = new File(redisDir.getAbsolutePath() + serverInfo.getServerport());
                if (realRedisDir.exists()) {
                    serverInfo.setServerDir(realRedisDir.getAbsolutePath());
                }
            }
        }

        // A service that still has no directory on this host is removed at this point.
        serverInfos.removeIf(serverInfo -> !new File(serverInfo.getServerDir()).exists());

        // The property is read for each entry, and the filter does nothing when the property is
        // not set.
        serverInfos.removeIf(serverInfo -> System.getProperty("tongweb.base") != null && new File(serverInfo.getServerDir()).getAbsolutePath().equals(new File(System.getProperty("tongweb.base")).getAbsolutePath()));

        return serverInfos;
    }

    /**
     * Filters the given list in place, so it must be mutable, and returns the same object.
     */
    public List<ServerInfo> getE10ServerInfoList(List<ServerInfo> serverInfos) {
        serverInfos.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype()));
        return serverInfos;
    }

    /**
     * Loads every row and keeps only E10_MICRO in place, so the mapper's list must be modifiable.
     */
    public List<ServerInfo> getE10ServerInfoList() {
        List<ServerInfo> rs = this.getAllServerInfos();
        rs.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype()));
        return rs;
    }


    /**
     * Filters the given list in place down to around_server rows and returns that same list.
     */
    public List<ServerInfo> getASServerInfoList(List<ServerInfo> serverInfos) {
        serverInfos.removeIf(serverInfo -> !"around_server".equals(serverInfo.getServertype()));
        return serverInfos;
    }


    public void removeServerInfoByID(String id) {
        serverInfoMapper.removeServerInfoByID(id);
    }

    public void removeServerInfosByIp(String ip) {
        serverInfoMapper.removeServerInfosByIp(ip);
    }

    /**
     * Looks up the agent by the machine's ip and returns its monitorstatus; getServerState treats
     * 0 as agent lost.
     */
    public Integer getMonitorAgentStatus(ServerInfo serverInfo){
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(serverInfo.getMachineInfo().getIp());
        return (Integer) agent.get("monitorstatus");
    }

    public List<ServerInfo> getHistoryServerInfoByMachineName(String machineName) {
        return serverInfoMapper.getHistoryServerInfosByMachineName(machineName);
    }

    public List<ServerInfo> getHistoryServerByServerid(String serverId) {
        return serverInfoMapper.getHistoryServerByServerid(serverId);
    }

    /**
     * Turns the stored status into a UI state. Status codes: -1 default, 1 stopped, 2 stopping, 3
     * starting, 4 checking, 5 down, 6 running; status 6 is further split by recent warnings. Any
     * exception, including a null status, as well as an unknown code, gives the stopped state.
     */
    public WaringMessageDTO getServerState(ServerInfo serverInfo) {
        try {
            //判断监控代理状态，若失联覆盖放回结果
            if(!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) && !ContainerUtil.isNewContainerDeploy()){
                //监控代理失联 || 高可用failurl = true
                if(getMonitorAgentStatus(serverInfo) == 0 || (serverInfo.getMachineInfo() != null && serverInfo.getMachineInfo().getId() != null && ServerInfo.httpLoseCache.containsKey(serverInfo.getMachineInfo().getId()) && ServerInfo.httpLoseCache.get(serverInfo.getMachineInfo().getId()) == 0)) {
                    // For a remote machine outside the new container deployment, a lost agent or a
                    // cached HTTP-loss flag of 0 for the machine overrides the stored status.
                    return WaringMessageDTO.builder().status(ServerState.STATUS_LOST.getStatus()).build();
                }
            }

            if (serverInfo.getServerstatus().equals(-1)) {
                return WaringMessageDTO.builder().status(ServerState.STATUS_DEFAULT.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(1)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STOP.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(2)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STOPPING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(3)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_STARTING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(4)) {
                return WaringMessageDTO.builder().status(ServerState.RUNNING_CHECKING.getStatus()).build();
            } else if (serverInfo.getServerstatus().equals(6)) {
                // The window covers the last five minutes; for example, at 10:05:00 it accepts
                // times strictly between 10:00:00 and 10:05:00.
                Long now = System.currentTimeMillis();
                // The two SQL bounds are passed as formatted strings, and the fixed-width
                // year-first pattern keeps string order the same as time order.
                Long before5 = System.currentTimeMillis() - 5 * 60 * 1000;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String nowString = sdf.format(now);
                String before5String = sdf.format(before5);
                // Counts warnings that are not white-listed: the first query counts those tied to
                // this server id, and the second counts machine-level ones with no server id but
                // this ip.
                String sql = "select count(*) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and server_id=? and wm.in_white_list=0";
                Integer serverWarnCount = jdbcTemplate.queryForObject(sql, new Object[]{nowString, before5String, serverInfo.getId()}, Integer.class);
                String sql1 = "select count(*) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and wm.server_id is null and wm.ip=? and wm.in_white_list=0";
                Integer machineWarnCount = jdbcTemplate.queryForObject(sql1, new Object[]{nowString, before5String, serverInfo.getMachineInfo().getIp()}, Integer.class);
                // A zero on both counts means running; otherwise the method fetches at most one
                // message for the server and one for the machine, and a message is skipped when
                // its query fails.
                if ((serverWarnCount != null && serverWarnCount > 0) || (machineWarnCount != null && machineWarnCount > 0)) {
                    List<WaringMessage> result = new ArrayList<>();
                    try {
                        sql = "select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and server_id = ? and wm.in_white_list=0 limit 1";
                        result.add(WaringMessage.builder().type(1).message(jdbcTemplate.queryForObject(sql, new Object[]{nowString, before5String, serverInfo.getId()}, String.class)).build());
                    } catch (Exception e) {
                    }
                    try {
                        sql1 = "select concat(warn_name,title) from warning_message wm,warn_center_option wco where wm.msg_type=wco.id and wm.time<? and wm.time>? and wm.server_id is null and ip = ? and wm.in_white_list=0 limit 1";
                        result.add(WaringMessage.builder().type(0).message(jdbcTemplate.queryForObject(sql1, new Object[]{nowString, before5String, serverInfo.getMachineInfo().getIp()}, String.class)).build());
                    } catch (Exception e) {
                    }
                    // When exactly one message was collected and it contains the agent-lost text,
                    // the service is still shown as running rather than warned.
                    if (result.size() == 1 && result.get(0).getMessage().contains("代理失联")) {
                        return WaringMessageDTO.builder().status(ServerState.RUNNING_START.getStatus()).build();
                    } else {
                        return WaringMessageDTO.builder().port(serverInfo.getServerport()).ip(serverInfo.getMachineInfo().getIp()).serverName(serverInfo.getServerName()).status(ServerState.WARNING_WARN.getStatus()).messages(result).build();
                    }
                } else {
                    return WaringMessageDTO.builder().status(ServerState.RUNNING_START.getStatus()).build();
                }
            } else if (serverInfo.getServerstatus().equals(5)) {
                return WaringMessageDTO.builder().status(ServerState.WARNING_DOWN.getStatus()).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("serverinfoStatus error!,{}", serverInfo);
        }

        // Reached on an exception or a status code outside the handled set.
        return WaringMessageDTO.builder().status(ServerState.RUNNING_STOP.getStatus()).build();
    }

    /**
     * Reloads env.properties into the shared envConfProp and passes every serverInfo_ entry,
     * parsed as JSON, to putServerInfo on the base manager. An entry that fails is printed, and
     * the loop goes on with the others.
     */
    public static void readEnvFromProp() {
        //重新创建properties
        envConfProp = PropUtil.getProperties(envFile);

        for (Object key : envConfProp.keySet()) {
            try {
                final String keyString = (String) key;
                if (keyString.startsWith("serverInfo_")) {
                    final String value = envConfProp.getProperty(keyString);
                    // Since ActionType.OTHER is passed, the entries always go to the base manager,
                    // even under the container deployment.
                    ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(JSON.parseObject(value, ServerInfo.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes all rows through the mapper, and any Throwable is printed rather than thrown.
     */
    public void clearServerInfos() {
        try {
            serverInfoMapper.clearAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry per ip-port-name group, as serverInfo_ plus the key, with the first row's
     * toString as the value; readEnvFromProp reads these back. Exceptions are swallowed, so a
     * failed write goes unreported.
     */
    public void saveEnvIntoProp() {
        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(envFile);
            writer = new OutputStreamWriter(fileOutputStream, Const.UTF8_CHARSET);
            // The grouping comes from getAllServerInfos, so the file reflects the database at the
            // time of the call.
            final Map<String, List<ServerInfo>> map = getIpPortServerNameKeyMap();
            final Set<String> set = map.keySet();
            for (final String key : set) {
                // Only the first row in each group is written, so duplicates that share ip, port
                // and name collapse into a single entry.
                envConfProp.setProperty("serverInfo_" + key, map.get(key).get(0).toString());
            }
            // Keys already in envConfProp that match no current group are written out again
            // unchanged.
            envConfProp.store(writer, "GENERATED BY MONITOR WEB " + Const.UTF8_CHARSET);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Writes the in-memory not-installed map to noInstallServer.properties in the same way
     * saveEnvIntoProp writes env.properties, and it also swallows exceptions.
     */
    public void saveNoInstallIntoProp() {
        OutputStreamWriter writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(noInstallServerFile);
            writer = new OutputStreamWriter(fileOutputStream, Const.UTF8_CHARSET);
            // The map is the live ConcurrentHashMap, so entries added while it is being iterated
            // may or may not be written.
            final Map<String, ServerInfo> map = noInstallServerInfos;
            final Set<String> set = map.keySet();
            for (final String key : set) {
                // Writes the scanned services that putNoInstallServerInfo recorded as not
                // installed, keyed by ip-port-name, into noInstallServer.properties.
                noInstallServerProp.setProperty("serverInfo_" + key, map.get(key).toString());
            }
            noInstallServerProp.store(writer, "GENERATED BY MONITOR WEB " + Const.UTF8_CHARSET);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Soft-deletes by name: every enabled row with this name gets enable 0 and the current time as
     * its delete time, and rows that are already disabled are left as they are. The wrapper
     * supplies both the set columns and the conditions.
     */
    public void delServerInContainerEnvByName(String serverName){
        serverInfoMapper.update(new ServerInfo(),
                new LambdaUpdateWrapper<ServerInfo>()
                        .set(ServerInfo::getEnable,0)
                        .set(ServerInfo::getDelTime,new Date())
                        .eq(ServerInfo::getServerName,serverName)
                        .eq(ServerInfo::getEnable,1)
        );
    }

    /**
     * Same soft delete as by name, but restricted to one deployment code, so a service of the same
     * name under a different deployment stays enabled.
     */
    public void delServerByNameAndDeploy(String serverName,Integer deploy){
        serverInfoMapper.update(new ServerInfo(),
                new LambdaUpdateWrapper<ServerInfo>()
                        .set(ServerInfo::getEnable,0)
                        .set(ServerInfo::getDelTime,new Date())
                        .eq(ServerInfo::getServerName,serverName)
                        .eq(ServerInfo::getIsContainerDeploy,deploy)
                        .eq(ServerInfo::getEnable,1)
        );
    }

    /**
     * Soft-deletes the enabled row with this id; an id that is already disabled keeps its earlier
     * delete time.
     */
    public void delServerInContainerEnvById(String id){
        serverInfoMapper.update(new ServerInfo(),
                new LambdaUpdateWrapper<ServerInfo>()
                        .set(ServerInfo::getEnable,0)
                        .set(ServerInfo::getDelTime,new Date())
                        .eq(ServerInfo::getId,id)
                        .eq(ServerInfo::getEnable,1)
        );
    }

    /**
     * Copies a server_info record into the server-machine store with the STARTED install status.
     * An existing server-machine row with the same id is updated; otherwise a row is created only
     * when no row matches the ip, port and install path.
     */
    public void reverseTriggerStorage(ServerInfo serverInfo){
        Map<String, Object> selectById = MicroServerManager.getInstance().selectServerMachineById(serverInfo.getId());
        weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = new weaver.monitor.rule.common.ui.bean.ServerMachine();
        serverMachine.setId(serverInfo.getId());
        serverMachine.setInstallPath(serverInfo.getServerDir());
        serverMachine.setMachineId(serverInfo.getMachineInfo().getId());
        serverMachine.setProductName(serverInfo.getServerName());
        serverMachine.setServerName(serverInfo.getServerName());
        serverMachine.setServerPort(serverInfo.getServerport());
        serverMachine.setServerType(serverInfo.getServertype());
        serverMachine.setStatus(InstallStatus.STARTED.getStatus() + "");
        // Null and an empty map both mean that no server-machine row has this id.
        if(selectById != null && selectById.size() > 0){
            MicroServerManager.getInstance().updateServerMachine(serverMachine);
        }else{
            // A null port is passed as null; any other value must parse as an integer.
            Map<String, Object> queryId = MicroServerManager.getInstance().queryIdByIpAndPortAndPath(serverInfo.getMachineInfo().getIp(), serverInfo.getServerport() == null ? null : Integer.parseInt(serverInfo.getServerport()), serverInfo.getServerDir());
            if(queryId == null){
                String taskId = null;
                try {
                    taskId = MicroServerManager.getInstance().getCurrentTaskId();
                }catch (Exception e){
                }
                // If getting the current task id fails or returns null or an empty string, a
                // random UUID is used as the task id.
                if(null == taskId || taskId.equals("")){
                    taskId = UUID.randomUUID().toString();
                }
                serverMachine.setTaskId(taskId);
                // The new row is saved first; it is then enabled through its task id, and its
                // status is set to STARTED, in that order, all keyed on the ids set above.
                MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
                MicroServerManager.getInstance().updateEnable( taskId);
                MicroServerManager.getInstance().updateStatus(serverMachine.getId(), InstallStatus.STARTED.getStatus());
            }
        }
    }

    /**
     * Both history queries take a delete-time range, which the mapper applies together with the
     * server name or the machine name.
     */
    public List<ServerInfo> getHistoryServerByNameAndDel(String serverName, Date startDelTime, Date endDelTime){
        return serverInfoMapper.getHistoryServerByNameAndDel(serverName,startDelTime,endDelTime);
    }

    public List<ServerInfo> getHistoryServerInfosByMachineNameAndDel(String machineName, Date startDelTime,
                                                                     Date endDelTime){
        return serverInfoMapper.getHistoryServerInfosByMachineNameAndDel(machineName,startDelTime,endDelTime);
    }

}
