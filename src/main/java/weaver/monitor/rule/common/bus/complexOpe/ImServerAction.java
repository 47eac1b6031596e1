/*
 * Discovers the IM sub-services installed on a monitored machine and judges whether each one is
 * running and reachable. getImServers reads include.sh to list the sub-services, then fills in
 * their ports in one of two ways: from start-script flags such as -p, -hp and -n, or, when
 * weaver-im.properties sets weaver.im.param.replace to 1, from property files that pollProp copies
 * from Nacos into a local cache directory. getStatus picks a Linux, container or Windows path and
 * finds the running processes. It then hands the started sub-services to getAccess or
 * getAccessOnContainer, which probe ports by netstat or by real TCP, HTTP and WebSocket requests
 * and append results to imServerStatus.txt. Each path records per-sub-service results and the
 * server and monitor status on the ServerInfo it was given.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.PortUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteHttpUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.dto.ImServerStatusVO;

/**
 * im服务器信息获取及服务校验
 *
 */
public class ImServerAction {

    private static Logger logger = Logger.getLogger(ImServerAction.class);

    /**
     * Runs once, on the first getInstance call. It first fetches both IM property files from Nacos
     * on the calling thread, then starts a background loop that fetches them again every 300000 ms
     * (five minutes), so the local cache follows configuration changes.
     */
    private ImServerAction() {

        // 初始化拉取一次
        pollProp(true);

        //每5分钟拉取一次
        ExecutorFactory.getSingleDiscardPolicyThreadExecutor("pollImProp").execute(() -> {
            while (true) {
                try {
                    Thread.sleep(300000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the polling loop, because the wrapped exception leaves the
                    // task and no later poll runs on that thread.
                    throw new RuntimeException(e);
                }
                pollProp(true);
            }
        });
    }
    /**
     * Holder idiom: the JVM initialises this nested class only when getInstance first reads
     * SERVER, and class initialisation runs once. So the single instance and its polling thread
     * are created lazily and only once.
     */
    private static class ImServerActionHolder {
        private static final ImServerAction SERVER = new ImServerAction();
    }

    /**
     * Every caller shares the one instance, and so shares the one polling thread started by the
     * constructor.
     */
    public static ImServerAction getInstance() {
        return ImServerActionHolder.SERVER;
    }

    /**
     * Read once when the class is initialised, from aroundServerShell.properties in the monitor
     * application configuration directory.
     */
    private static Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf() + File.separator + "aroundServerShell.properties"));
    /**
     * Looked up from the Spring context when the single instance is built, so the context must be
     * ready before the first getInstance call.
     */
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);


    //nacos配置文件临时路径
    protected static final String IMPORT_PROP_PATH = new File(RuntimeUtil.getWebAppRootPath(), "imServerTmp/nacos/").getAbsolutePath();

    //im端口配置文件
    protected static final String IMPORT_PROP_DATAID = "weaver-im-fix.properties";

    //im配置文件
    protected static final String IM_PROP_DATAID = "weaver-im.properties";

    //im主配置文件
    protected static final String IM_BASE_PROP_DATAID = "weaver-im-base.properties";


    /**
     * Builds the sub-service list for one machine in two stages. parseServerName fills in names
     * and directories from include.sh, then isNewPortParseMode decides how ports are found. In
     * script mode isNewPortParseMode has already written the ports into the list as a side effect,
     * so the list is returned as is. In property mode parsePortNewMode fills the ports from the
     * cached Nacos files. An ImPropException from isNewPortParseMode reaches the caller unchanged.
     */
    public List<ServerInfoIm> getImServers(String machineId, String imPath) {
        // The machine record is fetched by id; the IP, id and machine name it carries drive every
        // remote file read and port probe below.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        List<ServerInfoIm> imServers = new ArrayList<>();
        parseServerName(imPath, imServers, machineInfo);

        if (isNewPortParseMode(imServers, machineInfo)) {
            //新规则
            return parsePortNewMode(machineInfo, imServers);
        }
        return imServers;
    }

    /**
     * 根据配置文件解析端口
     *
     * @param machineInfo
     * @param imServers
     * @return
     */
    private List<ServerInfoIm> parsePortNewMode(MachineInfo machineInfo, List<ServerInfoIm> imServers) {
        // Reads three cached property files: the fixed-port file supplies the port keys, the main
        // file gives the leveldb layout type, and the base file may give the slice count used as
        // the leveldb node number.
        Properties imFixProperties = getImProperties(IMPORT_PROP_DATAID);
        Properties imProperties = getImProperties(IM_PROP_DATAID);
        // 获取leveldb类型
        String type = imProperties.getProperty("weaver.im.leveldb.type");

        Properties imBaseProperties = getImProperties(IM_BASE_PROP_DATAID);
        // The slice-count key is matched without regard to case. Only the first match is used, and
        // its value must be a plain integer or parseInt throws NumberFormatException out of this
        // method.
        List<Object> findNumKey = imBaseProperties.keySet().stream().filter(key -> StringUtils.equalsIgnoreCase((String) key, "weaver.im.default.slice.num")).collect(Collectors.toList());
        Integer nodeNum = null;
        if (findNumKey.size() > 0) {
            nodeNum = Integer.parseInt(imBaseProperties.getProperty((String) findNumKey.get(0)));
        }

        // One batched existence check covers every sub-service directory and both start scripts;
        // the loop below reads its answers from this map by absolute path.
        Map<String, Boolean> existFiles = checkFileExists(imServers, machineInfo);
        for (ServerInfoIm imServer : imServers) {
            // Outside a container a missing directory aborts the whole parse. Inside one it is
            // only logged, and parsing goes on with that sub-service's scripts.
            if (!existFiles.get(imServer.getServerDir())) {
                BaseException exception = new BaseException("39002", imServer.getServerName() + "未找到该im子服务路径");
                if (!ContainerUtil.isContainerOut()) {
                    throw exception;
                } else {
                    logger.error(exception);
                }
            }
            // The leveldb sub-service takes no node ids from its scripts; its ports come from the
            // fixed-port file according to the layout type.
            if (StringUtils.equals(imServer.getServerName(), "weaver-im-leveldb")) {
                parseLeveldbPortNewMode(machineInfo, imFixProperties, type, imServer, nodeNum);

            } else {
                // start_custom.sh takes priority; start.sh is read when the custom script is
                // absent, without checking the map for start.sh.
                File startSh = new File(imServer.getServerDir(), "start_custom.sh");
                List<String> nodeIdStrings = new ArrayList<>();
                List<Integer> nodeIds = new ArrayList<>();
                if (existFiles.get(startSh.getAbsolutePath())) {
                    nodeIdStrings = parseNodeIdFromFile(startSh, machineInfo);
                } else {
                    startSh = new File(imServer.getServerDir(), "start.sh");
                    nodeIdStrings = parseNodeIdFromFile(startSh, machineInfo);
                }
                // Tokens that are not integers are dropped, so a script containing -n 1 and -n abc
                // yields node ids [1].
                nodeIds = nodeIdStrings.stream().filter(nodeString -> {
                    try {
                        Integer.parseInt(nodeString.trim());
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }).map(Integer::parseInt).collect(Collectors.toList());
                // At least one node id is required, because ports are looked up per node id in the
                // fixed-port file.
                if (nodeIds.isEmpty()) {
                    throw new BaseException("39002", imServer.getServerName() + "未解析到节点id");
                }
                // Node ids are stored on the sub-service so checkImPortWithConnect can later
                // compare the node count with the number of ports found.
                imServer.setNodeIds(nodeIds);
                for (Integer nodeId : nodeIds) {
                    parseNodePort(imFixProperties, imServer, nodeId);
                }
            }
        }
        return imServers;
    }

    /**
     * Collects every fixed-port key for one node and sorts each into TCP, HTTP or WebSocket ports
     * by the suffix that follows the prefix. Example: server weaver-im-logic with node id 1 gives
     * prefix WEAVER_IM_LOGIC1_. Key WEAVER_IM_LOGIC1_HTTPPORT=9091 leaves suffix HTTPPORT and adds
     * 9091 as an HTTP port, and a WS_PORT suffix adds a WebSocket port. The trailing underscore
     * keeps node 1 from matching keys of node 11.
     */
    private static void parseNodePort(Properties imFixProperties, ServerInfoIm imServer, Integer nodeId) {
        String prefix = imServer.getServerName().toUpperCase().replace("-", "_") + nodeId + "_";
        for (Object findKey : imFixProperties.keySet()
                .stream().filter(key -> ((String) key).startsWith(prefix))
                .collect(Collectors.toList())) {
            String find = (String) findKey;
            // replace removes every occurrence of the prefix, which leaves just the suffix when
            // the prefix appears once at the start of the key.
            String portType = find.replace(prefix, "");
            String port = imFixProperties.getProperty(find).trim();
            // Suffixes are compared without case, so PORT, port and Port all add a TCP port; any
            // other suffix is logged and skipped.
            if (StringUtils.equalsIgnoreCase(portType, "port")) {
                imServer.addServerTcpPort(port);

            } else if (StringUtils.equalsIgnoreCase(portType, "httpport")) {
                imServer.addServerPort(port);
            } else if (StringUtils.equalsIgnoreCase(portType, "ws_port")) {
                imServer.addServerWsPort(port);
            } else {
                logger.error(imServer.getServerName() + "解析im端口错误" + find);
            }
        }
    }

    /**
     * Resolves a data id to its file inside the local Nacos cache directory and loads it; the
     * content is whatever pollProp last wrote there.
     */
    public static Properties getImProperties(String importPropDataid) {
        String imFixPath = new File(IMPORT_PROP_PATH, importPropDataid).getAbsolutePath();
        File imFixFile = new File(imFixPath);
        Properties properties = PropUtil.getProperties(imFixFile);
        return properties;
    }

    /**
     *
     * @param machineInfo
     * @param imFixProperties
     * @param type        leveldb type
     * @param imServer
     * @param propNodeNum 配置的节点数
     * @return
     */
    public boolean parseLeveldbPortNewMode(MachineInfo machineInfo, Properties imFixProperties, String type,
                                           ServerInfoIm imServer, Integer propNodeNum) {
        // Two nodes of each kind are assumed unless layout type 3 comes with a slice count from
        // the base file.
        int nodeNum = 2;
        if (StringUtils.equalsIgnoreCase(type, "3") && propNodeNum != null) {
            nodeNum = propNodeNum;
        }

        // Builds node names in the order PPCHAT1, GROUP1, PPCHAT2, GROUP2 and so on up to nodeNum;
        // with nodeNum 3 there are six names.
        List<String> nodeNames = IntStream.rangeClosed(1, nodeNum).boxed().flatMap(i ->
                new ArrayList<String>() {{
                    add("PPCHAT" + i);
                    add("GROUP" + i);
                }}.stream()).collect(Collectors.toList());

        // Layout type 1 looks for either a master or a slave role, while types 0 and 3 only look
        // for the master role.
        List<String> node1Types = CollectionUtil.newArrayList("MASTER", "SLAVE");
        List<String> type0And3NodeTypes = CollectionUtil.newArrayList("MASTER");

        // A blank type leaves the server without TCP ports, and it is the only case that returns
        // false; the IP mismatches logged below still return true.
        if (StringUtils.isBlank(type)) {
            logger.error("获取weaver.im.leveldb.type失败");
            return false;
        }
        // Type 0: each node's master port is read by a composed key, for example
        // WEAVER_IM_LEVELDB_PPCHAT1_MASTER_PORT for node PPCHAT1 of server weaver-im-leveldb.
        if (StringUtils.equalsIgnoreCase(type, "0")) {
            List<String> ports = new ArrayList<>();
            for (String nodeName : nodeNames) {
                for (String nodeType : type0And3NodeTypes) {
                    ports.add(imFixProperties.getProperty(imServer.getServerName().toUpperCase().replace("-", "_")
                            + "_" + nodeName + "_" + nodeType + "_PORT"));
                }
            }
            // The ports are stored as one comma-separated string, in node-name order.
            imServer.setServerTcpPort(String.join(",", ports));

        } else if (StringUtils.equalsIgnoreCase(type, "1")) {
            // Type 1: keys that end in ip (any case) and whose value equals this machine's IP show
            // which role the machine holds.
            List<String> findKeys = imFixProperties.keySet().stream().map(obj -> (String) obj).filter(key ->
                    imFixProperties.get(key).equals(machineInfo.getIp()) && StringUtils.endsWithIgnoreCase(key.trim(), "ip")
            ).collect(Collectors.toList());
            // The role is accepted only when exactly one of MASTER or SLAVE appears in those keys.
            // If the IP is listed under both roles, or under neither, an error is logged and no
            // port is set.
            List<String> findType = node1Types.stream().filter(nodeType -> findKeys.stream().anyMatch(findKey -> StringUtils.containsIgnoreCase(findKey, nodeType))).collect(Collectors.toList());
            if (findType.size() == 1) {
                String nodeType = findType.get(0);
                List<String> ports = new ArrayList<>();
                for (String nodeName : nodeNames) {
                    ports.add(imFixProperties.getProperty(imServer.getServerName().toUpperCase().replace("-", "_") + "_" + nodeName + "_" + nodeType + "_PORT"));
                }
                imServer.setServerTcpPort(String.join(",", ports));
            } else {
                logger.error("weaver-im-fix.properties匹配ip错误");
            }

        } else if (StringUtils.equalsIgnoreCase(type, "2")) {
            // Type 2: any value that contains this machine's IP in double quotes is taken as a
            // JSON object, and its port field becomes one TCP port. For example, a value holding
            // the quoted IP and "port":7001 yields 7001.
            List<String> findKeys = imFixProperties.keySet().stream().map(obj -> (String) obj).filter(key ->
                    imFixProperties.getProperty(key).contains("\"" + machineInfo.getIp() + "\"")
            ).collect(Collectors.toList());
            if (findKeys.size() > 0) {
                List<String> values = findKeys.stream().map(v -> imFixProperties.getProperty(v)).collect(Collectors.toList());
                List<String> ports = values.stream().map(value -> {
                    JSONObject jsonObject = JSON.parseObject(value);
                    return String.valueOf(jsonObject.getInteger("port"));
                }).collect(Collectors.toList());
                // With several matching values the ports are joined in the order the property keys
                // were streamed.
                imServer.setServerTcpPort(String.join(",", ports));
            } else {
                logger.error("weaver-im-fix.properties匹配ip错误");
            }
        } else if (StringUtils.equalsIgnoreCase(type, "3")) {
            // Type 3 works like type 1, but only the master role is looked for and the node names
            // run up to the configured slice count.
            List<String> findKeys = imFixProperties.keySet().stream().map(obj -> (String) obj).filter(key ->
                    imFixProperties.get(key).equals(machineInfo.getIp()) && StringUtils.endsWithIgnoreCase(key.trim(), "ip")
            ).collect(Collectors.toList());
            List<String> findType = type0And3NodeTypes.stream().filter(nodeType -> findKeys.stream().anyMatch(findKey -> StringUtils.containsIgnoreCase(findKey, nodeType))).collect(Collectors.toList());
            if (findType.size() == 1) {
                String nodeType = findType.get(0);
                List<String> ports = new ArrayList<>();
                for (String nodeName : nodeNames) {
                    // The trailing number of the node name is its node id, so GROUP2 gives 2. A
                    // name without digits gives 0, and that node is logged and skipped.
                    int nodeId = extractLastNumber(nodeName);
                    if(nodeId == 0){
                        logger.error("weaver-im-fix.properties匹配port错误");
                        continue;
                    }
                    String port = imFixProperties.getProperty(imServer.getServerName().toUpperCase().replace("-", "_") + "_" + nodeName + "_" + nodeType + "_PORT");
                    // When the key is absent and the node id is above nodeNum, the port is taken
                    // from the node whose id is nodeId minus nodeNum. For example, with nodeNum 2,
                    // GROUP3 maps to GROUP1.
                    if (port == null) {
                        if(nodeId > nodeNum){
                            int mapId = nodeId - nodeNum;
                            String mapNodeName = nodeName.substring(0, nodeName.length() - 1) + mapId;
                            //超出节点数时取映射后节点的端口
                            port = imFixProperties.getProperty(imServer.getServerName().toUpperCase().replace("-", "_") + "_" + mapNodeName + "_" + nodeType + "_PORT");

                        }else{
                            logger.error("weaver-im-fix.properties匹配port错误,nodeName="+nodeName+",nodeType="+nodeType);
                        }

                    }
                    // A node whose port is still missing is left out instead of adding a null
                    // entry to the list.
                    if (port != null) {
                        ports.add(port);
                    }
                }
                imServer.setServerTcpPort(String.join(",", ports));
            } else {
                logger.error("weaver-im-fix.properties匹配ip错误");
            }

        }
        return true;
    }

    /**
     * Returns the digits at the end of the string as an int, so PPCHAT12 gives 12. Null, empty or
     * no trailing digits give 0, which the type-3 loop treats as no id.
     */
    private static int extractLastNumber(String str) {
        if (str == null || str.isEmpty()) {
            return 0;
        }
        Matcher matcher = LAST_NUMBER_PATTERN.matcher(str);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    /**
     * The pattern is anchored at the end, so only a trailing run of digits matches and GROUP2A
     * gives no match.
     */
    private static final Pattern LAST_NUMBER_PATTERN = Pattern.compile("(\\d+)$");

    /**
     * 是否使用新的解析模式（从配置文件中获取端口）
     */
    public boolean isNewPortParseMode(List<ServerInfoIm> imServers, MachineInfo machineInfo) {
        // Fetches a cache file from Nacos only when it is missing locally, so repeated status
        // checks do not download it every time.
        pollProp(false);
        String imPath = new File(IMPORT_PROP_PATH, IM_PROP_DATAID).getAbsolutePath();
        File imFile = new File(imPath);
        // Without weaver-im.properties the start scripts are the only source of ports. The method
        // returns false (script mode) if at least one sub-service got a TCP or HTTP port, and
        // otherwise throws ImPropException so that the callers can report that the configuration
        // could not be read.
        if (!imFile.exists()) {
            parsePort(imServers, machineInfo);
            //未找到配置文件
            if (imServers.stream().anyMatch(imServer -> StringUtils.isNotBlank(imServer.getServerTcpPort())
                    || StringUtils.isNotBlank(imServer.getServerport()))) {
                return false;
            }
            throw new ImPropException("im解析错误，无法获取到" + IM_PROP_DATAID + "配置");
        }
        Properties imProperties = PropUtil.getProperties(imFile);

        // Only the exact value 1 selects property mode. Any other value, or a missing key, parses
        // the ports from the scripts into imServers before returning false.
        String newMode = imProperties.getProperty("weaver.im.param.replace");
        boolean rs = StringUtils.equals("1", newMode);
        if (!rs) {
            parsePort(imServers, machineInfo);
        }
        return rs;
    }

    /**
     * 方法返回值类
     */
    @AllArgsConstructor
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class UpdateImPropResult {
        /**
         * True when the cache was refreshed or no refresh was needed.
         */
        private boolean success;

        /**
         * Text for the caller; pollProp passes null here.
         */
        private String msg;

        static UpdateImPropResult failed(String msg) {
            return new UpdateImPropResult(false, msg);
        }

        static UpdateImPropResult succeed(String msg) {
            return new UpdateImPropResult(true, msg);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * 升级成功后，更新运维平台目录下的缓存
     * 用于解决升级重启后无法解析端口导致检测项告警问题
     *
     * @param packageVersion 升级包版本
     * @return true-更新成功，无需更新，false-更新失败
     */
    public static UpdateImPropResult updateImPropAfterUpgrade(String packageVersion) {
        // A blank version cannot be compared, so it is reported as a failure rather than a skip.
        if (StringUtils.isBlank(packageVersion)) {
            return UpdateImPropResult.failed("更新运维平台im配置缓存失败，未获取到升级包版本！");
        }

        // 10.0.2411.01以下版本不需要执行缓存更新
        if (VersionComparator.INSTANCE.compare(packageVersion, "10.0.2411.01") < 0) {
            // VersionComparator compares segment by segment, so 10.0.2405.01 sorts below
            // 10.0.2411.01 and returns success without touching the cache.
            return UpdateImPropResult.succeed("10.0.2411.01版本以下无需更新运维平台im配置缓存，已跳过！");
        }

        // Forces a fresh download from Nacos so that ports can be parsed after the upgraded
        // services restart.
        UpdateImPropResult tmp = pollProp(true);
        if (tmp.isSuccess()) {
            return UpdateImPropResult.succeed(String.format("更新运维平台im配置缓存成功！基线版本：%s", packageVersion));
        }

        // The failure message carries both the package version and the message returned by
        // pollProp.
        return UpdateImPropResult.failed(String.format("更新运维平台im配置缓存失败！基线版本：%s，异常信息：%s", packageVersion, tmp.getMsg()));
    }

    /**
     * @param updateByNacos 是否强制通过nacos更新缓存
     * @return 返回im本地配置缓存是否更新成功
     */
    public static synchronized UpdateImPropResult pollProp(boolean updateByNacos) {
        // The method is synchronized on the class, so calls from the constructor, its polling
        // loop, isNewPortParseMode and updateImPropAfterUpgrade write the cache files one at a
        // time.
        try {
            File imTmpPath = new File(IMPORT_PROP_PATH);
            // The cache directory is created on first use so that NacosUtil has a place to write
            // the files.
            if (!imTmpPath.exists()) {
                FileUtil.mkdir(imTmpPath);
            }

            File fixPath = new File(IMPORT_PROP_PATH, IMPORT_PROP_DATAID);
            File imPath = new File(IMPORT_PROP_PATH, IM_PROP_DATAID);

            // With updateByNacos true both files are downloaded every time; with false each file
            // is fetched only when it is absent. weaver-im-base.properties is not fetched here, so
            // getImProperties reads it as found in the directory.
            if (updateByNacos || !fixPath.exists()) {
                NacosUtil.getPropFile(IMPORT_PROP_DATAID, IMPORT_PROP_PATH);
            }
            if (updateByNacos || !imPath.exists()) {
                NacosUtil.getPropFile(IM_PROP_DATAID, IMPORT_PROP_PATH);
            }

            return UpdateImPropResult.succeed(null);
        } catch (Exception e) {
            logger.error("im解析错误，nacos异常", e);
        }

        // 根据原有逻辑，不影响原有模式的运行，此处发生异常时，也不影响旧逻辑的执行，暂不抛出异常
        return UpdateImPropResult.succeed(null);
    }


    /**
     * Thrown when neither the config file nor the scripts yield IM ports. The status methods catch
     * it and set server status 8 with its message.
     */
    public static class ImPropException extends RuntimeException {
        public ImPropException(String message) {
            super(message);
        }
    }

    /**
     * Script mode: checks each sub-service directory and both start scripts in one call, then
     * parses each sub-service's ports from those results. The check runs remotely through
     * RemoteFileUtil by machine id, or, in a new container deployment, inside the pod by machine
     * name.
     */
    private void parsePort(List<ServerInfoIm> imServers, MachineInfo machineInfo) {
        List<String> filePaths = new ArrayList<>();
        for (ServerInfoIm imServer : imServers) {
            filePaths.add(imServer.getServerDir());
            File startSh = new File(imServer.getServerDir(), "start_custom.sh");
            filePaths.add(startSh.getAbsolutePath());
            startSh = new File(imServer.getServerDir(), "start.sh");
            filePaths.add(startSh.getAbsolutePath());
        }
        Map<String, Boolean> existFiles;
        if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
            existFiles = RemoteFileUtil.checkFilesExsits(filePaths, machineInfo.getId());
        } else {
            existFiles = new HashMap<>(K8s.K8S_FILE_TOOLS.existsInPod(filePaths, machineInfo.getMachineName()));
        }
        for (ServerInfoIm imServer : imServers) {
            parseChildServerPort(machineInfo, existFiles, imServer);
        }
    }

    /**
     * Fills in the HTTP port, TCP port and matching command lines of one sub-service from its
     * start script. Outside a new container deployment, a missing directory, a missing script or
     * no ports throws BaseException with code 39002, 39003 or 39004. Inside one, each problem is
     * only logged and the sub-service keeps whatever was found.
     */
    public void parseChildServerPort(MachineInfo machineInfo, Map<String, Boolean> existFiles, ServerInfoIm imServer) {
        if (!existFiles.get(imServer.getServerDir())) {
            BaseException exception = new BaseException("39002", imServer.getServerName() + "未找到该im子服务路径");
            if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                throw exception;
            } else {
                logger.error(exception);
            }

        }

        File startSh = new File(imServer.getServerDir(), "start_custom.sh");
        String tcpPort = null;
        String httpPort = null;
        String commandLine = null;
        // start_custom.sh wins over start.sh when both exist.
        if (existFiles.get(startSh.getAbsolutePath())) {
            Map<String, String> ports = parsePortsFromFile(startSh, machineInfo);
            tcpPort = ports.get("tcpPort");
            httpPort = ports.get("httpPort");
            commandLine = ports.get("commandLine");
        } else {
            startSh = new File(imServer.getServerDir(), "start.sh");
            if (existFiles.get(startSh.getAbsolutePath())) {
                Map<String, String> ports = parsePortsFromFile(startSh, machineInfo);
                tcpPort = ports.get("tcpPort");
                httpPort = ports.get("httpPort");
                commandLine = ports.get("commandLine");
            } else {
                // Reached only when neither start script exists; tcpPort and httpPort then stay
                // null.
                BaseException exception = new BaseException("39003", "未找到im脚本" + imServer.getServerName() + "start.sh");
                if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                    throw exception;
                } else {
                    logger.error(exception);
                }
            }
        }

        // parsePortsFromFile always returns joined strings, which are empty when nothing matched,
        // so this null check fires only when no script was read.
        if ((tcpPort == null) && (httpPort == null)) {
            BaseException exception = new BaseException("39004", "未解析到到im子服务" + imServer.getServerName() + "端口号");
            if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                throw exception;
            } else {
                logger.error(exception);
            }
        }
        // Values are comma-separated lists, for example a tcpPort of 9090,9190 when the script
        // starts two nodes.
        imServer.setServerport(httpPort);
        imServer.setServerTcpPort(tcpPort);
        imServer.setCommandLine(commandLine);
    }

    /**
     * The same batched existence check as in parsePort, but here the choice between a remote check
     * and an in-pod check follows ContainerUtil.isContainerOut from the rule util package, not
     * isNewContainerDeploy.
     */
    private static Map<String, Boolean> checkFileExists(List<ServerInfoIm> imServers, MachineInfo machineInfo) {
        Map<String, Boolean> existFiles;
        List<String> filePaths = new ArrayList<>();
        for (ServerInfoIm imServer : imServers) {
            filePaths.add(imServer.getServerDir());
            File startSh = new File(imServer.getServerDir(), "start_custom.sh");
            filePaths.add(startSh.getAbsolutePath());
            startSh = new File(imServer.getServerDir(), "start.sh");
            filePaths.add(startSh.getAbsolutePath());
        }
        if (!ContainerUtil.isContainerOut()) {
            existFiles = RemoteFileUtil.checkFilesExsits(filePaths, machineInfo.getId());
        } else {
            existFiles = new HashMap<>(K8s.K8S_FILE_TOOLS.existsInPod(filePaths, machineInfo.getMachineName()));
        }
        return existFiles;
    }

    /**
     * Reads the sub-service names from bin_custom/include.sh, falling back to bin/include.sh. It
     * adds one ServerInfoIm per name, with a random UUID as id and both install and server
     * directory set to imPath/name. In a new container deployment imPath is replaced by the pod's
     * server path, and the custom script is not tried.
     */
    private void parseServerName(String imPath, List<ServerInfoIm> imServers, MachineInfo machineInfo) {
        File includeSh;
        boolean fileExist;
        if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
            imPath = K8s.K8S_COMMON_TOOLS.getServerPathInPod(machineInfo.getMachineName());
            // Setting false sends container deployments straight to bin/include.sh inside the pod.
            fileExist = false;
            includeSh = new File(imPath, "bin_custom/include.sh");
        } else {
            includeSh = new File(imPath, "bin_custom/include.sh");
            fileExist = RemoteFileUtil.checkFileExsits(includeSh.getAbsolutePath(), machineInfo.getId());
        }

        if (fileExist) {
            String finalImPath = imPath;
            // For example, imPath /opt/im and name weaver-im-logic give directory
            // /opt/im/weaver-im-logic.
            imServers.addAll(parseServerNamesFromFile(includeSh, machineInfo).stream().map(serverName -> {
                String imServerPath = new File(finalImPath, serverName).getAbsolutePath();
                return ServerInfoIm.builder().id(UUID.randomUUID().toString()).installPath(imServerPath).serverDir(imServerPath).serverName(serverName).build();
            }).collect(Collectors.toList()));
        } else {
            if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                includeSh = new File(K8s.K8S_COMMON_TOOLS.getServerPathInPod(machineInfo.getMachineName()), "bin/include.sh");
                fileExist = K8s.K8S_FILE_TOOLS.existInPod(includeSh.getAbsolutePath(), machineInfo.getMachineName());
            } else {
                includeSh = new File(imPath, "bin/include.sh");
                fileExist = RemoteFileUtil.checkFileExsits(includeSh.getAbsolutePath(), machineInfo.getId());
            }
            if (fileExist) {
                String finalImPath1 = imPath;
                imServers.addAll(parseServerNamesFromFile(includeSh, machineInfo).stream().map(serverName -> {
                    String imServerPath = new File(finalImPath1, serverName).getAbsolutePath();
                    return ServerInfoIm.builder().id(UUID.randomUUID().toString()).installPath(imServerPath).serverDir(imServerPath).serverName(serverName).build();
                }).collect(Collectors.toList()));
            } else {
                // Code 39000 is raised only when neither include.sh is found.
                BaseException exception = new BaseException("39000", "未找到im脚本include.sh");
                if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                    throw exception;
                } else {
                    logger.error(exception);
                }
            }
        }

        // An empty list fails with code 39001 outside containers; in a container it is logged, and
        // the empty list goes back to getImServers.
        if (imServers.size() == 0) {
            BaseException exception = new BaseException("39001", "未找到im子服务");
            if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                throw exception;
            } else {
                logger.error(exception);
            }
        }
    }

    /**
     * 读取include.sh获取服务器列表
     */
    private List<String> parseServerNamesFromFile(File shFile, MachineInfo machineInfo) {
        String fileContent;
        // The content is read inside the pod by machine name in a new container deployment,
        // otherwise through RemoteFileUtil by machine id.
        if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
            fileContent = K8s.K8S_FILE_TOOLS.readInPod(shFile.getAbsolutePath(), machineInfo.getMachineName());
        } else {
            fileContent = RemoteFileUtil.read(shFile.getAbsolutePath(), machineInfo.getId());
        }
        try {
            // Takes the text between server_list=( and the next closing parenthesis, splits it on
            // whitespace and drops empty parts. Example: server_list=( weaver-im weaver-im-logic )
            // gives [weaver-im, weaver-im-logic]. Without server_list=( the index [1] throws, and
            // the catch turns that into code 39901.
            List<String> rs = new ArrayList<>(Arrays.asList(fileContent.split("server_list=\\(")[1].split("\\)")[0].split("\\s+"))).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            return rs;
        } catch (Exception e) {
            BaseException exception = new BaseException("39901", "解析im脚本错误" + shFile.getAbsolutePath() + "," + machineInfo.getIp());
            if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                logger.error(exception);
                return new ArrayList<>();

            } else {
                throw exception;
            }
        }
    }

    /**
     * 解析脚本中的端口号
     *
     * @param shFile  脚本文件名
     * @param machineInfo 机器信息
     * @return 端口号
     */
    private Map<String, String> parsePortsFromFile(File shFile, MachineInfo machineInfo) {
        // Sets drop a port that a script names twice. Joining a HashSet gives no fixed order, so
        // 9090,9190 may come back as 9190,9090.
        Map<String, String> rs = new HashMap<>();
        Set<String> tcpPort = new HashSet<>();
        Set<String> httpPort = new HashSet<>();
        Set<String> commandLine = new HashSet<>();
        try {
            String fileContent;
            if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                fileContent = K8s.K8S_FILE_TOOLS.readInPod(shFile.getAbsolutePath(), machineInfo.getMachineName());
            } else {
                fileContent = RemoteFileUtil.read(shFile.getAbsolutePath(), machineInfo.getId());
            }
            // Whitespace tokens are used to find flag values; whole lines are kept separately so
            // the full command line for each port can be captured.
            List<String> fileContents = new ArrayList<>(Arrays.asList(fileContent.split("\\s+")));
            List<String> fileLines = new ArrayList<>(Arrays.asList(fileContent.split("\\n")));
            for (int i = 0; i < fileContents.size(); i++) {
                String content = fileContents.get(i);
                // Space-separated form: the token after -p is a TCP port and the token after -hp
                // is an HTTP port, as in -p 9090 -hp 9091. A flag that is the last token makes
                // get(i + 1) throw, which the catch reports as 39902.
                if (content.equals("-p")) {
                    tcpPort.add(fileContents.get(i + 1));
                }
                if (content.equals("-hp")) {
                    httpPort.add(fileContents.get(i + 1));
                }
            }
            // The key=value form is tried only when the spaced form found nothing. Both -p= and
            // -sp= give TCP ports and -hp= gives HTTP, so -sp=9090 gives 9090.
            if ((tcpPort.size() == 0) && (httpPort.size() == 0)) {
                for (String content : fileContents) {
                    if (content.startsWith("-p=")) {
                        tcpPort.add(content.replace("-p=", ""));
                    }
                    if (content.startsWith("-sp=")) {
                        tcpPort.add(content.replace("-sp=", ""));
                    }
                    if (content.startsWith("-hp=")) {
                        httpPort.add(content.replace("-hp=", ""));
                    }
                }
            }
            // A line is kept as a command line when it contains a TCP port and -p anywhere.
            // checkImPortWithConnect later uses these lines to spot WebSocket ports by cfg-ws.yml.
            for (String fileLine : fileLines) {
                for (String port : tcpPort) {
                    if (fileLine.contains(port) && fileLine.contains("-p")) {
                        commandLine.add(fileLine);
                    }
                }
            }
        } catch (Exception e) {
            BaseException exception = new BaseException("39902", "解析im脚本错误" + shFile.getAbsolutePath() + "," + machineInfo.getIp());
            // Outside a new container deployment a read or parse failure throws 39902; inside one,
            // the ports collected before the failure are still returned.
            if (!weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                throw exception;
            } else {
                logger.error(exception);
            }
        }

        // All three entries are always present and are empty strings when nothing was found.
        rs.put("tcpPort", String.join(",", tcpPort));
        rs.put("httpPort", String.join(",", httpPort));
        rs.put("commandLine", String.join(",", commandLine));
        return rs;
    }

    /**
     * 解析脚本中的节点id
     *
     * @param shFile  脚本文件名
     * @param machineInfo 机器信息
     * @return 节点id
     */
    private List<String> parseNodeIdFromFile(File shFile, MachineInfo machineInfo) {
        // Collects the token after every -n flag, so a script with -n 1 and -n 2 gives [1, 2].
        // Tokens are returned as text, and the caller keeps only the numeric ones.
        List<String> nodeIds = new ArrayList<>();
        try {
            String fileContent;
            // Reads inside the pod by machine name when ContainerUtil.isContainerOut is true,
            // otherwise through RemoteFileUtil by machine id.
            if (ContainerUtil.isContainerOut()) {
                fileContent = K8s.K8S_FILE_TOOLS.readInPod(shFile.getAbsolutePath(), machineInfo.getMachineName());
            } else {
                fileContent = RemoteFileUtil.read(shFile.getAbsolutePath(), machineInfo.getId());
            }
            List<String> fileContents = new ArrayList<>(Arrays.asList(fileContent.split("\\s+")));
            for (int i = 0; i < fileContents.size(); i++) {
                String content = fileContents.get(i);
                if (content.equals("-n")) {
                    nodeIds.add(fileContents.get(i + 1));
                }
            }
        } catch (Exception e) {
            BaseException exception = new BaseException("39902", "解析im脚本错误" + shFile.getAbsolutePath() + "," + machineInfo.getIp());
            // Outside a container a read failure throws 39902. Inside one, the ids found so far
            // are returned, possibly none, which parsePortNewMode then reports as 39002.
            if (!ContainerUtil.isContainerOut()) {
                throw exception;
            } else {
                logger.error(exception);
            }
        }

        return nodeIds;
    }





    /**
     * 获取im服务状态
     */
    public ServerInfo getStatus(ServerInfo serverInfo, String targetPage) {
        // Linux hosts are split into a container path and a plain path; any other OS goes through
        // the Windows process scan.
        if (SystemUtils.IS_OS_LINUX) {
            if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy()) {
                // Pods of this machine are listed with a 10000 ms limit and a filter that rejects
                // lines containing weaver-im-leveldb.
                List<BaseTools.PodInfo> podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(serverInfo.getMachineInfo().getMachineName(), 10000L,
                        line -> !line.contains("weaver-im-leveldb"));
                serverInfo.setMonitorstatus(1);
                // With no pod, server status 1 is saved and returned at once, without any process
                // or port check.
                if (podInfos.size() == 0) {
                    serverInfo.setServerstatus(1);
                    ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                    return serverInfo;
                }
                // Only the first listed pod is inspected, and its display status is copied onto
                // serverInfo.
                BaseTools.PodInfo podInfo = podInfos.get(0);
                serverInfo.setContainerStatus(podInfo.getShowStatus());
                getStatusOnContainer(serverInfo, podInfo.getName(), targetPage);
                // In the container path only status 6 reaches the save below; any other status is
                // returned without being saved.
                if (serverInfo.getServerstatus() != 6) {
                    return serverInfo;
                }
            } else {
                getStatusOnLinux(serverInfo, targetPage);
            }
        } else {
            getStatusOnWindows(serverInfo, targetPage);
        }
        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
        return serverInfo;
    }

    private ServerInfo getStatusOnLinux(ServerInfo serverInfo, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();

        // The trailing slash keeps grep from matching sibling directories that share the prefix,
        // so /opt/im/ does not match /opt/im2/.
        String serverDir = serverInfo.getServerDir().endsWith("/") ? serverInfo.getServerDir() : serverInfo.getServerDir() + "/";
        // Quoting keeps spaces and shell characters in the directory from splitting or altering
        // the grep argument.
        String quotedServerDir = shellQuote(serverDir);

        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("ps -ef| grep " + quotedServerDir);

        String scanResult = null;

        String mark = "ps_ef" + serverInfo.getServerDir();

        // On the master monitor the command runs locally with a 60 s limit. Other machines get it
        // through the robot service, with ##monitor-split## separating the arguments instead of a
        // list.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);
        } else {
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "ps -ef| grep " + quotedServerDir;
            Map<String, Object> paramMap = new HashMap();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60 * 1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);
            // An empty reply from the robot sets monitor status 0 and server status 1 and ends the
            // check.
            if (StringUtils.isEmpty(response)) {
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
                return serverInfo;
            } else {
                serverInfo.setMonitorstatus(1);
                JSONObject jsonObject = JSON.parseObject(response);
                scanResult = jsonObject.getString("data");
            }
        }

        // A null result from the local shell is handled the same way as an empty robot reply.
        if (scanResult == null) {
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(0);
            return serverInfo;
        }

        // Each ps output line is one candidate process.
        List<String> lines = Arrays.asList(scanResult.split("\n"));

        //过滤查询进程自身和tail命令
        List<String> tmp = new ArrayList<>();
        for (String line : lines) {
            // Without this filter, the grep itself and any tail -f of a log under the directory
            // would count as running processes.
            if (line.contains(" grep ") || line.contains("tail -f")){
               continue;
            }
            if (serverInfo.getServerName().equalsIgnoreCase("weaver-im")) {
                if (line.contains("/bin") && line.contains("d -f") && line.contains("/etc/")){
                    tmp.add(line);
                    continue;
                }
            }
            tmp.add(line);
        }

        List<ServerInfoIm> serverInfoIms = null;
        try {
            // Sub-services are parsed only after ps has succeeded. A config failure sets status 8
            // with its message, and an empty list also sets status 8.
            serverInfoIms = getImServers(machineInfo.getId(), serverInfo.getServerDir());
        } catch (ImPropException e) {
            logger.error(e.getMessage(), e);
            serverInfo.setServerstatus(8);
            serverInfo.setCheckMessage(e.getMessage());
            return serverInfo;
        }
        if (CollectionUtil.isEmpty(serverInfoIms)) {
            logger.error("未解析到im子服务信息");
            serverInfo.setServerstatus(8);
            serverInfo.setCheckMessage("未解析到im子服务信息");
            return serverInfo;
        }
        List<ImServerStatusVO> imServerStatus = new ArrayList<>();
        if (tmp.size() > 0) {
            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                logger.debug("serverInfoIm:{}", new Object[]{serverInfoIm});
            }
            for (String tmpstring : tmp) {
                logger.debug("serverInfoIm-tmp:{}", new Object[]{tmpstring});
            }
            // A sub-service counts as not started when no remaining ps line contains its name.
            // Matching is by substring, so weaver-im counts as present whenever a line for
            // weaver-im-logic exists.
            List<ServerInfoIm> notStarted = serverInfoIms.stream().filter(serverInfoIm -> tmp.stream().noneMatch(l -> l.contains(serverInfoIm.getServerName()))).collect(Collectors.toList());
            if (serverInfoIms.size() > 0 && notStarted.size() > 0) {
                // Missing sub-services are appended to imServerStatus.txt in the monitor
                // configuration directory, one line per service.
                FileUtil.writeLines(notStarted.stream().map(serverInfoIm -> "Not started:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir()).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);
                for (ServerInfoIm serverInfoIm : serverInfoIms) {
                    if (notStarted.stream().anyMatch(sii -> serverInfoIm.getServerName().equals(sii.getServerName()))) {
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .msg("进程不存在")
                                .status(0)
                                .build());
                    } else {
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .msg("正常")
                                .status(1)
                                .build());
                    }
                }
                serverInfo.setServerstatus(1);
            }
            List<ServerInfoIm> processOkServerInfos = serverInfoIms;
            // Only sub-services whose process was found get their ports checked; for example, if
            // weaver-im-logic is missing, its ports are not probed.
            if (notStarted.size() > 0) {
                List<ImServerStatusVO> processOks = imServerStatus.stream().filter(m -> m.getStatus() == 1).collect(Collectors.toList());
                processOkServerInfos = serverInfoIms.stream().filter(m -> processOks.stream().anyMatch(p -> StringUtils.equalsIgnoreCase(p.getServerName(), m.getServerName()))).collect(Collectors.toList());
            }


            // Once some processes run, status is set to 5, and it becomes 6 only when no
            // sub-service is missing and getAccess returns true.
            serverInfo.setServerstatus(5);
            if (getAccess(serverInfo, targetPage, processOkServerInfos, imServerStatus) && notStarted.size() == 0) {
                serverInfo.setServerstatus(6);
            }
        } else {
            // With no process at all, every sub-service is reported as missing and status 1 is
            // set.
            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                imServerStatus.add(ImServerStatusVO.builder()
                        .serverName(serverInfoIm.getServerName())
                        .msg("进程不存在")
                        .status(0)
                        .build());
            }
            serverInfo.setServerstatus(1);
        }

        serverInfo.setImIncludeServerStatus(imServerStatus);
        return serverInfo;
    }

    /**
     * Wraps a value in single quotes for sh and turns each embedded quote into '\'' so that it
     * closes the quote, adds an escaped quote and reopens it. Example: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private ServerInfo getStatusOnContainer(ServerInfo serverInfo, String podName, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        // ps runs inside the pod with a 10000 ms limit and greps for the pod's working directory
        // through `pwd`. The returned lines are joined back with newlines.
        String scanResult = String.join("\n", K8s.K8S_COMMON_TOOLS.doCommandInPod("ps -ef| grep `pwd`", podName, 10000L));
        // Output without a slash holds no process path, so it is handled as nothing running:
        // server status 1 and monitor status 1.
        if (StringUtils.isBlank(scanResult) || !StringUtils.contains(scanResult, "/")) {
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(1);
            return serverInfo;
        }

        List<String> lines = Arrays.asList(scanResult.split("\n"));

        //过滤查询进程自身和tail命令
        List<String> tmp = new ArrayList<>();
        for (String line : lines) {
            if (line.contains(" grep ") || line.contains("tail -f")) {
                continue;
            }
            tmp.add(line);
        }

        List<ServerInfoIm> serverInfoIms = null;
        try {
            // A config failure stops the check with status 8, just as in the Linux path.
            serverInfoIms = getImServers(machineInfo.getId(), serverInfo.getServerDir());
        } catch (ImPropException e) {
            logger.error(e.getMessage(), e);
            serverInfo.setServerstatus(8);
            serverInfo.setCheckMessage(e.getMessage());
            return serverInfo;
        }
        List<ImServerStatusVO> imServerStatus = new ArrayList<>();
        if (tmp.size() > 0) {
            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                logger.debug("serverInfoIm:{}", new Object[]{serverInfoIm});
            }
            for (String tmpstring : tmp) {
                logger.debug("serverInfoIm-tmp:{}", new Object[]{tmpstring});
            }
            // Unlike the Linux path, any missing sub-service here stops at status 1, and no port
            // is probed.
            if (serverInfoIms.stream().anyMatch(serverInfoIm -> tmp.stream().noneMatch(l -> l.contains(serverInfoIm.getServerName())))) {
                List<ServerInfoIm> notStarted = serverInfoIms.stream().filter(serverInfoIm -> tmp.stream().noneMatch(l -> l.contains(serverInfoIm.getServerName()))).collect(Collectors.toList());
                FileUtil.writeLines(notStarted.stream().map(serverInfoIm -> "Not started:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir()).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);
                for (ServerInfoIm serverInfoIm : serverInfoIms) {
                    if (notStarted.stream().anyMatch(sii -> serverInfoIm.getServerName().equals(sii.getServerName()))) {
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .msg("进程不存在")
                                .status(0)
                                .build());
                    } else {
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .msg("正常")
                                .status(1)
                                .build());
                    }
                }
                serverInfo.setServerstatus(1);
            } else {
                serverInfo.setServerstatus(5);
                // When every process is found, status is set to 5 and raised to 6 only if each
                // listed port is listening inside the pod.
                if (getAccessOnContainer(serverInfoIms, imServerStatus, podName)) {
                    serverInfo.setServerstatus(6);
                }
            }
        } else {
            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                imServerStatus.add(ImServerStatusVO.builder()
                        .serverName(serverInfoIm.getServerName())
                        .msg("进程不存在")
                        .status(0)
                        .build());
            }
            serverInfo.setServerstatus(1);
        }

        serverInfo.setImIncludeServerStatus(imServerStatus);
        return serverInfo;
    }

    private ServerInfo getStatusOnWindows(ServerInfo serverInfo, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<ServerInfoIm> serverInfoIms = null;
        try {
            // The sub-service list is parsed before any process scan, so a config failure ends
            // with status 8 without touching the machine.
            serverInfoIms = getImServers(machineInfo.getId(), serverInfo.getServerDir());
        } catch (ImPropException e) {
            logger.error(e.getMessage(), e);
            serverInfo.setServerstatus(8);
            serverInfo.setCheckMessage(e.getMessage());
            return serverInfo;
        }
        if (CollectionUtil.isEmpty(serverInfoIms)) {
            logger.error("未解析到im子服务信息");
            serverInfo.setServerstatus(8);
            serverInfo.setCheckMessage("未解析到im子服务信息");
            return serverInfo;
        }
        List<ImServerStatusVO> imServerStatus = new ArrayList<>();

        // The filter is passed to each process scan; it is false only for a command line that
        // contains both git and bash.
        Predicate<OSProcessSimple> filter = osProcessSimple -> !osProcessSimple.getCommandLine().contains("git") || !osProcessSimple.getCommandLine().contains("bash");
        try {
            serverInfo.setMonitorstatus(1);
            // The whole IM directory is checked first. If no process runs under it, every
            // sub-service is reported as missing and status 1 is set.
            if (OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, filter)) {
                for (ServerInfoIm serverInfoIm : serverInfoIms) {
                    logger.debug("serverInfoIm:{}", new Object[]{serverInfoIm});
                }
                // Each sub-service directory is then scanned on its own, to find which ones are
                // not running.
                List<ServerInfoIm> notStarted = serverInfoIms.stream().filter(serverInfoIm -> {
                    try {
                        return !OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(serverInfoIm.getServerDir()).getAbsolutePath(), machineInfo, filter);
                    } catch (RobotStatusException e) {
                        // The lambda can't throw a checked exception. Once wrapped, it is
                        // unwrapped by the RuntimeException catch below.
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());
                if (notStarted.size() > 0) {
                    FileUtil.writeLines(notStarted.stream().map(serverInfoIm -> "Not started:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir()).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);
                    for (ServerInfoIm serverInfoIm : serverInfoIms) {
                        if (notStarted.stream().anyMatch(sii -> serverInfoIm.getServerName().equals(sii.getServerName()))) {
                            imServerStatus.add(ImServerStatusVO.builder()
                                    .serverName(serverInfoIm.getServerName())
                                    .msg("进程不存在")
                                    .status(0)
                                    .build());
                        } else {
                            imServerStatus.add(ImServerStatusVO.builder()
                                    .serverName(serverInfoIm.getServerName())
                                    .msg("正常")
                                    .status(1)
                                    .build());
                        }
                    }
                    serverInfo.setServerstatus(1);
                }
                // As on Linux, only running sub-services are passed to getAccess, and status 6
                // needs both a complete process list and passing port checks.
                List<ServerInfoIm> processOkServerInfos = serverInfoIms;
                if (notStarted.size() > 0) {
                    List<ImServerStatusVO> processOks = imServerStatus.stream().filter(m -> m.getStatus() == 1).collect(Collectors.toList());
                    processOkServerInfos = serverInfoIms.stream().filter(m -> processOks.stream().anyMatch(p -> StringUtils.equalsIgnoreCase(p.getServerName(), m.getServerName()))).collect(Collectors.toList());
                }


                serverInfo.setServerstatus(5);
                if (getAccess(serverInfo, targetPage, processOkServerInfos, imServerStatus) && notStarted.size() == 0) {
                    serverInfo.setServerstatus(6);
                }
            } else {
                for (ServerInfoIm serverInfoIm : serverInfoIms) {
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .msg("进程不存在")
                            .status(0)
                            .build());
                }
                serverInfo.setServerstatus(1);
            }
        } catch (RobotStatusException e) {
            // A robot status failure sets monitor status 0 and leaves server status at whatever
            // was last set.
            serverInfo.setMonitorstatus(0);
        } catch (RuntimeException e) {
            // Only a RobotStatusException wrapped by the lambda is handled like the direct one;
            // other runtime errors propagate.
            if (!(e.getCause() instanceof RobotStatusException)) {
                throw e;
            }
            serverInfo.setMonitorstatus(0);
        }

        serverInfo.setImIncludeServerStatus(imServerStatus);
        // Clears the per-thread process data kept by the scan helper, so that a later call on this
        // thread does not see it.
        OshiScanHelper.osProcessThreadLocal.remove();
        return serverInfo;
    }

    /**
     * Logs each sub-service to be checked, with its HTTP and TCP ports, to imServerStatus.txt,
     * then probes the ports either by real connections or by netstat, as newCheckMode decides. The
     * machine record is reloaded by id rather than taken from serverInfo.
     */
    public boolean getAccess(ServerInfo serverInfo, String targetPage, List<ServerInfoIm> serverInfoIms, List<ImServerStatusVO> imServerStatus) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());

        FileUtil.writeLines(serverInfoIms.stream().map(serverInfoIm -> "Im server:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir() + "," + serverInfoIm.getServerport() + "," + serverInfoIm.getServerTcpPort()).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);

        boolean newCheckMode = newCheckMode();
        if (newCheckMode) {
            return checkWithConnect(serverInfoIms, imServerStatus, machineInfo);
        }
        return checkWithNetStat(serverInfoIms, imServerStatus, machineInfo);
    }

    /**
     * The connection check is chosen when any of three holds: the base version is at least
     * 10.0.2405.01, the system setting check.server.status.weaver-im.newMode is 1, or Nacos has a
     * non-blank weaver.im.server.net.check in weaver-im.properties. The && binds before the ||, so
     * the version test is one whole alternative. Example: version 10.0.2404.01, setting 0 and no
     * Nacos key give false, so netstat is used.
     */
    public static boolean newCheckMode() {
        String version = getBaseVersion();
        return StringUtils.isNotBlank(version) && VersionComparator.INSTANCE.compare(version, "10.0.2405.01") >= 0 || SystemSetting.getProperty("check.server.status.weaver-im.newMode", "0").equals("1")
                || StringUtils.isNotBlank(NacosUtil.getSingleConfigByDataId(IM_PROP_DATAID, "weaver.im.server.net.check"));
    }

    /**
     * Reads the base version by reflection from DashBoardService in the class loader of the latest
     * rule-ui rule, and mirrors it in e10baseVersion.properties. If reflection fails or returns a
     * blank value, the stored value is returned instead. A new value is written only when it
     * differs from the stored one, ignoring case.
     */
    private static String getBaseVersion() {
        String classname = "weaver.monitor.rule.common.serviceInspection.util.DashBoardService";
        String version = null;
        try {
            Class<?> classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
            Method method = classInstance.getMethod("getInstance");
            Object obj = method.invoke(null);
            Method getVersionMethod = classInstance.getMethod("getVersion");
            version = (String) getVersionMethod.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }


        File baseVersionFile = new File(RuntimeUtil.getMonitorConf(), "e10baseVersion.properties");
        // The file is created empty so that the read and write below have a target.
        if (!baseVersionFile.exists()) {
            try {
                baseVersionFile.createNewFile();
            } catch (Exception e) {
                logger.error("创建e10baseVersion.properties失败", e);
            }
        }
        String baseVersionProp = baseVersionFile.getAbsolutePath();
        String baseVersionKey = "baseVersion";
        String propBaseVersion = PropUtil.getProperties(baseVersionProp, baseVersionKey);
        if (StringUtils.isBlank(version)) {
            if (StringUtils.isNotBlank(propBaseVersion)) {
                version = propBaseVersion;
            }
        } else {
            if (!StringUtils.equalsIgnoreCase(version, propBaseVersion)) {
                PropUtil.writeProperties(baseVersionProp, baseVersionKey, version);
            }
        }
        return version;
    }

    /**
     * Netstat mode: for each sub-service, every listed TCP and HTTP port must be listening. A
     * sub-service with no ports at all fails with its own message. Otherwise the message names the
     * failing lists, for example TCP端口(9090)和HTTP端口(9091)未监听.
     */
    private boolean checkWithNetStat(List<ServerInfoIm> serverInfoIms, List<ImServerStatusVO> imServerStatus, MachineInfo machineInfo) {
        boolean rs = true;
        try {
            File imLogFile = new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt");
            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                try {

                    boolean flag = true;
                    String msg = "";
                    // Both ports blank means nothing can be checked; this counts as a failure for
                    // the overall result.
                    if (StringUtils.isBlank(serverInfoIm.getServerTcpPort()) && StringUtils.isBlank(serverInfoIm.getServerport())) {
                        rs = false;
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .status(0)
                                .msg("无法解析到端口")
                                .build());
                        continue;
                    }
                    // checkPortWithNetStat treats a blank list as passing, so a sub-service with
                    // only an HTTP port is judged on that port alone.
                    if (!checkPortWithNetStat(serverInfoIm.getServerTcpPort(), machineInfo, imLogFile)) {
                        msg = "TCP端口(" + serverInfoIm.getServerTcpPort() + ")";
                        flag = false;
                    }
                    if (!checkPortWithNetStat(serverInfoIm.getServerport(), machineInfo, imLogFile)) {
                        msg += ((msg.length() > 0) ? "和" : "");
                        msg += "HTTP端口(" + serverInfoIm.getServerport() + ")";
                        flag = false;
                    }

                    if (flag) {
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .status(1)
                                .msg("正常")
                                .build());
                    } else {
                        rs = false;
                        imServerStatus.add(ImServerStatusVO.builder()
                                .serverName(serverInfoIm.getServerName())
                                .status(0)
                                .msg(msg + "未监听")
                                .build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The PortUtil thread-local is removed in finally, so it is cleared even when the loop
            // throws.
            PortUtil.netstatTulnCacheRobot.remove();
        }
        return rs;
    }

    /**
     * Container version of the netstat check: ports are checked inside the named pod, and the same
     * message format is used. The log line is written first, and an empty list then returns false.
     */
    public boolean getAccessOnContainer(List<ServerInfoIm> serverInfoIms, List<ImServerStatusVO> imServerStatus, String podName) {

        FileUtil.writeLines(serverInfoIms.stream().map(serverInfoIm ->
                        "Im server:" + podName + "," + serverInfoIm.getServerName() + "," +
                                serverInfoIm.getServerDir() + "," +
                                serverInfoIm.getServerport() + "," +
                                serverInfoIm.getServerTcpPort())
                .collect(Collectors.toList()),
                new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"),
                "utf-8", true);


        boolean rs = true;
        try {
            if (serverInfoIms.isEmpty()) {
                return false;
            }

            for (ServerInfoIm serverInfoIm : serverInfoIms) {
                boolean flag = true;
                String msg = "";
                // A blank or all-placeholder TCP list passes, so only the ports actually listed
                // can fail.
                if (!checkPortOnContainer(serverInfoIm.getServerTcpPort(), podName)) {
                    msg = "TCP端口(" + serverInfoIm.getServerTcpPort() + ")";
                    flag = false;
                }
                if (!checkPortOnContainer(serverInfoIm.getServerport(), podName)) {
                    msg += ((msg.length() > 0) ? "和" : "");
                    msg += "HTTP端口(" + serverInfoIm.getServerport() + ")";
                    flag = false;
                }
                if (flag) {
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .status(1)
                            .msg("正常")
                            .build());
                } else {
                    rs = false;
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .status(0)
                            .msg(msg + "未监听")
                            .build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PortUtil.netstatTulnCacheRobot.remove();
        }
        return rs;
    }

    /**
     * 通过连接建立关闭的方式检查im端口是否打开
     *
     * @param serverInfoIms
     * @param imServerStatus
     * @param machineInfo
     * @return
     */
    private boolean checkWithConnect(List<ServerInfoIm> serverInfoIms, List<ImServerStatusVO> imServerStatus, MachineInfo machineInfo) {
        // rs becomes false on a failed probe or an exception. A sub-service whose ports could not
        // be parsed is listed with status 0 but leaves rs unchanged.
        boolean rs = true;
        for (ServerInfoIm serverInfoIm : serverInfoIms) {
            try {
                CheckImPortResult result = checkImPortWithConnect(machineInfo, serverInfoIm);
                if (!result.parse) {
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .status(0)
                            .msg("无法解析到端口")
                            .build());
                } else if (result.flag) {
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .status(1)
                            .msg("正常")
                            .build());

                } else {
                    rs = false;
                    imServerStatus.add(ImServerStatusVO.builder()
                            .serverName(serverInfoIm.getServerName())
                            .status(0)
                            .msg(result.msg.append("无法访问").toString())
                            .build());
                }
            } catch (Exception e) {
                // Any exception, such as a non-numeric port, marks only this sub-service as
                // failed, and the loop continues.
                e.printStackTrace();
                rs = false;
                imServerStatus.add(ImServerStatusVO.builder()
                        .serverName(serverInfoIm.getServerName())
                        .status(0)
                        .msg("检查端口异常")
                        .build());
            }
        }
        return rs;
    }


    /**
     * 校验im进程/端口是否可访问
     *
     * @param machineInfo
     * @param serverInfoIm
     */
    public CheckImPortResult checkImPortWithConnect(MachineInfo machineInfo, ServerInfoIm serverInfoIm) {

        // flag means every probed port answered as expected, and parse means ports were found at
        // all. Both start true and are cleared below.
        boolean flag = true;
        boolean parse = true;
        StringBuilder msg = new StringBuilder();
        List<String> tcpPorts = new ArrayList<>();
        List<String> wsPorts = new ArrayList<>();
        // TCP ports come from the comma list, so 9090,9190 gives two entries.
        if (StringUtils.isNotBlank(serverInfoIm.getServerTcpPort())) {
            tcpPorts = Arrays.asList(serverInfoIm.getServerTcpPort().split(","));
        }
        // WebSocket ports come from the property-mode ws list when present. In script mode a TCP
        // port counts as WebSocket when some command line contains both that port and cfg-ws.yml.
        if (StringUtils.isNotBlank(serverInfoIm.getServerWsPort())) {
            wsPorts = new ArrayList<>(Arrays.asList(serverInfoIm.getServerWsPort().split(",")));
        } else if (StringUtils.isNotBlank(serverInfoIm.getCommandLine())) {
            List<String> commandLines = new ArrayList<>(Arrays.asList(serverInfoIm.getCommandLine().split(",")));
            wsPorts = tcpPorts.stream().filter(tcpPort -> commandLines.stream().anyMatch(commandLine -> commandLine.contains(tcpPort) && commandLine.contains("cfg-ws.yml"))).collect(Collectors.toList());
        }

        List<String> finalWsPorts = wsPorts;
        // WebSocket ports are removed from the plain TCP list, so each port gets only one kind of
        // probe. Example: TCP 9090,9190, with 9190 in a cfg-ws.yml line, gives ws [9190] and TCP
        // [9090].
        List<String> tcpNormalPorts = tcpPorts.stream().filter(tcpPort -> !finalWsPorts.contains(tcpPort)).collect(Collectors.toList());

        List<String> httpPorts = serverInfoIm.getServerport() == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(serverInfoIm.getServerport().split(",")));
        // Node ids are set only in property mode. When there are more nodes than entries in each
        // of the TCP, WebSocket and HTTP lists, the result is unparsed and unreachable, with an
        // empty message. Example: node ids [1, 2] with one TCP port and nothing else returns parse
        // false.
        if (serverInfoIm.getNodeIds() != null) {
            int nodeNum = serverInfoIm.getNodeIds().size();
            if (nodeNum > tcpPorts.size() && nodeNum > wsPorts.size() && nodeNum > httpPorts.size()) {
                return new CheckImPortResult(false,false,msg);
            }
        }

        // With no ports of any kind, parse is false and nothing is probed; the new
        // RuntimeException passed to the logger adds a stack trace to the log.
        if (CollectionUtil.isEmpty(finalWsPorts)
                && CollectionUtil.isEmpty(tcpNormalPorts)
                && StringUtils.isBlank(serverInfoIm.getServerport())) {
            parse = false;

            logger.error("检查im端口异常" + serverInfoIm.getServerName(), new RuntimeException());
        } else {
            String.join(",", finalWsPorts);
            // Probes run in the order WebSocket, TCP, HTTP. The failing ports of each kind are
            // appended to msg, separated by semicolons, for example WebSocket端口(9190);Tcp端口(9090).
            Map<String, Boolean> wsCheckRs = checkWsPort(machineInfo, wsPorts);
            if (wsCheckRs.values().stream().anyMatch(b -> !b)) {
                msg.append(("WebSocket端口("))
                        .append(wsCheckRs.keySet().stream().filter(k -> !wsCheckRs.get(k)).collect(Collectors.joining(",")))
                        .append(")");
                flag = false;
            }

            Map<String, Boolean> tcpCheckRs = checkPortByTcp(tcpNormalPorts, machineInfo);
            if (tcpCheckRs.values().stream().anyMatch(b -> !b)) {
                msg.append(msg.length() > 0 ? ";" : "")
                        .append(("Tcp端口("))
                        .append(tcpCheckRs.keySet().stream().filter(k -> !tcpCheckRs.get(k)).collect(Collectors.joining(",")))
                        .append(")");
                flag = false;
            }

            Map<String, Boolean> httpCheckRs = checkPortByHttp(httpPorts, machineInfo);
            if (httpCheckRs.values().stream().anyMatch(b -> !b)) {

                msg.append(msg.length() > 0 ? ";" : "")
                        .append(("Http端口("))
                        .append(httpCheckRs.keySet().stream().filter(k -> !httpCheckRs.get(k)).collect(Collectors.joining(",")))
                        .append(")");
                flag = false;
            }
        }
        return new CheckImPortResult(flag, parse, msg);
    }

    /**
     * Result holder for checkImPortWithConnect; msg is the same builder that checkWithConnect
     * appends to.
     */
    protected static class CheckImPortResult {
        public final boolean flag;
        public final boolean parse;
        public final StringBuilder msg;

        public CheckImPortResult(boolean flag, boolean parse, StringBuilder msg) {
            this.flag = flag;
            this.parse = parse;
            this.msg = msg;
        }
    }


    /**
     * Requests /ping on each port through PortUtil.webSocket; a port passes only when the reply
     * contains IM websocket server. A thrown exception leaves the reply null, which fails that
     * port.
     */
    private static Map<String, Boolean> checkWsPort(MachineInfo machineInfo, List<String> wsPorts) {
        Map<String, Boolean> rs = new HashMap<>();
        for (String wsPort : wsPorts) {
            String wsUrl = "http://" + getWeaverImCheckIp(machineInfo.getIp()) + ":" + wsPort + "/ping";
            String rp = null;
            try {
                rp = PortUtil.webSocket(wsUrl, machineInfo);
            } catch (Exception e) {
                logger.error("weaver-im-connect检查ws端口，错误", e);
            }
            logger.info("weaver-im-connect检查ws端口{}，返回{}", new Object[]{wsUrl, rp});
            rs.put(wsPort, StringUtils.contains(rp, "IM websocket server"));
        }
        return rs;
    }

    private static String getWeaverImCheckIp(String machineIp) {
        // 配置为1时所有检查都使用本地地址
        return SystemSetting.getProperty("check.server.weaver-im.onlylocal", "0").equals("1") ? "127.0.0.1" : machineIp;
    }

    /**
     * Sends a fixed probe string to each port through PortUtil.tcps. A port passes only when its
     * reply equals IM socket server, ignoring case.
     */
    private Map<String, Boolean> checkPortByTcp(List<String> ports, MachineInfo machineInfo) {
        Map<String, Boolean> rs = new HashMap<>();
        if (ports == null || ports.size() == 0) {
            return rs;
        }
        // List.remove(Object) drops only the first empty and the first 0 entry, and it changes the
        // caller's list in place.
        ports.remove("");
        ports.remove("0");
        if (ports.size() == 0) {
            return rs;
        }

        String input = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        // A non-numeric port throws here. checkWithConnect catches it per server and marks that
        // server as failed.
        Map<Integer, String> requestRs = PortUtil.tcps(getWeaverImCheckIp(machineInfo.getIp()), ports.stream().map(Integer::parseInt).collect(Collectors.toList()), input, machineInfo.getId());
        // Every reply is appended to imServerStatus.txt in the form Port <n> status:<reply>.
        FileUtil.writeLines(requestRs.keySet().stream().map(p -> "Port " + p.toString() + " status:" + requestRs.get(p)).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);

        logger.info("im请求{}，返回{}", new Object[]{machineInfo.getIp() + ":" + ports, requestRs});
        for (String port : ports) {
            // A port with no entry in the reply map gets null and fails.
            String cr = requestRs.get(Integer.parseInt(port));
            rs.put(port, StringUtils.equalsIgnoreCase(cr, "IM socket server"));
        }
        return rs;
    }

    private Map<String, Boolean> checkPortByHttp(List<String> ports, MachineInfo machineInfo) {
        Map<String, Boolean> rs = new HashMap<>();
        if (ports.size() == 0) {
            return rs;
        }
        {
            // Removes one empty and one 0 entry from the caller's list; splitting ,9091 on commas,
            // for example, leaves an empty first entry.
            ports.remove("");
            ports.remove("0");
        }
        if (ports.size() == 0) {
            return rs;
        }

        List<String> errPort = ports.stream().filter(p -> {
            String url = "http://" + getWeaverImCheckIp(machineInfo.getIp()) + ":" + p + "/sapi/im/ping";
            String httpRs = null;
            try {
                httpRs = RemoteHttpUtils.remoteGetHttp(url, machineInfo);
                logger.info("checkIMHttpPort:{},rs:{}", new Object[]{url, httpRs});
            } catch (Exception e) {
                logger.error("checkIMHttpPort:{},rs:{}", new Object[]{url, e.getMessage()});
            }
            return !StringUtils.equalsIgnoreCase("IM ping success", httpRs);
        }).collect(Collectors.toList());
        FileUtil.writeLines(errPort.stream().map(p -> "Port is not available:" + machineInfo.getIp() + "," + p).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);


        // Every remaining port gets an entry, true unless it is among the failed ones.
        for (String port : ports) {
            rs.put(port, !errPort.contains(port));
        }
        return rs;
    }


    /**
     * Blank input, or a list holding only empty and 0 entries, passes. Otherwise each port is
     * checked by netstat inside the pod, the failures are logged, and every port must pass.
     */
    private boolean checkPortOnContainer(String port, String podName) {
        if (StringUtils.isBlank(port)) {
            return true;
        }
        List<String> ports = new ArrayList<>(Arrays.asList(port.split(",")));
        {
            ports.remove("");
            ports.remove("0");
        }
        if (ports.size() == 0) {
            return true;
        }
        FileUtil.writeLines(
                ports.stream().filter(p -> !PortUtil.checkPortByNetStatOnPod(p, podName)).map(p -> "Port is not available:" + podName + "," + p).collect(Collectors.toList()),
                new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"), "utf-8", true);
        return ports.stream().allMatch(p -> PortUtil.checkPortByNetStatOnPod(p, podName));
    }


    /**
     * Checks each port on the machine through PortUtil.checkPortByNetStat and logs failures to the
     * given file; blank input passes. Example: 9090,0 checks only 9090 and returns true when 9090
     * is listening.
     */
    public boolean checkPortWithNetStat(String port, MachineInfo machineInfo, File logFile) {
        if (StringUtils.isBlank(port)) {
            return true;
        }
        List<String> ports = new ArrayList<>(Arrays.asList(port.split(",")));
        {
            ports.remove("");
            ports.remove("0");
        }
        if (ports.size() == 0) {
            return true;
        }

        List<String> errPort = ports.stream().filter(p -> !PortUtil.checkPortByNetStat(p, machineInfo)).collect(Collectors.toList());
        FileUtil.writeLines(errPort.stream().map(p -> "Port is not available:" + machineInfo.getIp() + "," + p).collect(Collectors.toList()), logFile, "utf-8", true);
        return errPort.size() == 0;
    }

}
