/*
 * Takes one instance of a clustered service out of traffic before it stops, and puts it back after
 * it restarts. elegantShutdown checks a setting, the cluster size and the node's request-stats
 * endpoint, then removes the node from routing. In stand-alone mode it does this by editing nginx
 * upstream files and reloading nginx; in the other mode it pushes exclusion rules in a Nacos
 * property file. It then polls the node until its requests finish and asks ready peer nodes to
 * mark it offline. standAloneOpenNodeAccess reverses the nginx edit using upstream names saved by
 * the offline step, and the static lock serializes all nginx edits.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.rule.common.base.helper.ServerRuntimeHelper;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteHttpUtils;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.nginx.parser.NginxParser;
import weaver.monitor.util.nginx.parser.NginxUpstream;

/**
 * 集群环境优雅停机操作
 */
public class ClusterEnvElegantShutdownAction {
    /**
     * Every method logs through this server-operation logger; several failures are only logged and
     * never reach the caller.
     */
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    /**
     * Local working directory under the web app root where normal mode downloads, edits and
     * re-pushes the shared route property file.
     */
    private static final String SERVER_STOP_TMP_PATH = new File(RuntimeUtil.getWebAppRootPath(), "maintenance_tmp/stop/").getAbsolutePath();
    private static final String SERVER_COMMON_PROP = "weaver-common-serviceroute.properties";
    /**
     * Held around every read-modify-write-reload of nginx configs, in both the offline and the
     * reopen path. It is a ReentrantLock, so the nested offline call made while reopening does not
     * block the thread that already holds it.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Cached reflection handles for isArm, filled on its first call from the class loader of the
     * latest "rule-ui" rule and reused afterwards.
     */
    private static Class<?> classInstance = null;
    private static Method method = null;
    private static String classname = "weaver.monitor.rule.common.ui.services.InstallBaseService";

    /**
     * Services of these names are skipped at once by elegantShutdown, clearMark and
     * standAloneOpenNodeAccess, so their routing is never changed here.
     */
    private static final List<String> elegantShutdownSpecialServer = new ArrayList<String>() {{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
        add("weaver-gateway");
        add("weaver-open-gateway");
        add("weaver-intunifyauth-backserver");
    }};

    /**
     * 集群优雅停机
     *
     * @param serverInfo
     */
    public static void elegantShutdown(ServerInfo serverInfo) {
        // Any exception in the steps below is logged and swallowed. The order is fixed: check,
        // then pushConfig, then polling, then peer offline calls, and each of the first two can
        // end the run early.
        try {
            // 优雅停机开关
            if (SystemSetting.getProperty("stop.server.elegantShutdown", "1").equals("0")) {
                logger.info("优雅停机:已关闭");
                return;
            }

            if (elegantShutdownSpecialServer.contains(serverInfo.getServerName())) {
                return;
            }

            // Exactly one registered instance means no peer can take the traffic, so nothing is
            // changed; an empty list does not stop the run here.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
            if (serverInfos.size() == 1) {
                logger.info("优雅停机：非集群跳过");
                return;
            }
            String httpIpPort = serverInfo.getMachineInfo().getIp() + "&" + serverInfo.getServerport();
            String checkUrl = "http://" + httpIpPort.replace("&", ":") + "/sapi/framework/stats/service/request";

            // Peers are computed first because check validates their starter jar versions and
            // offlineInternal later calls each of them.
            List<ServerInfo> needOperationServers = getNeedOperationServers(serverInfo);

            // Parsed with Integer.parseInt, so a non-numeric setting throws and ends the shutdown
            // in the outer catch before anything is changed.
            int httpTimeout = Integer.parseInt(SystemSetting.getProperty("stop.server.sapi.httpTimeout", "3000"));
            // 校验基础条件-可优雅停机条件
            if (!check(serverInfo, checkUrl, needOperationServers, httpTimeout)) {return;}
            // 推送配置
            if (!pushConfig(serverInfo, true)) {return;}
            // 校验确认优雅停机
            int time = Integer.parseInt(SystemSetting.getProperty("stop.server.sapi.interval", "3000"));
            // With the defaults of 3000 ms and 10 polls, waiting for requests to drain adds up to
            // about 30 seconds of sleep plus request time.
            int count = Integer.parseInt(SystemSetting.getProperty("stop.server.sapi.count", "10"));
            // Its boolean result is not read, so offlineInternal runs whether polling ended with
            // finish, an error or a timeout.
            checkThread(serverInfo, checkUrl, httpTimeout, time, count);
            offlineInternal(serverInfo, needOperationServers);
        } catch (Exception e) {
            logger.error("优雅停机:执行异常", e);
        }
    }

    /**
     * For a node already stopped: it skips the stats check, the config push and the polling, and
     * only applies the peer version check before asking peers to drop the node.
     */
    public static void offlineAfterStopping(ServerInfo serverInfo){
        try {
            List<ServerInfo> needOperationServers = getNeedOperationServers(serverInfo);
            if(checkOffOnlineInternal(needOperationServers)){
                offlineInternal(serverInfo, needOperationServers);
            }
        }catch (Exception e){
            logger.error("offline error", e);
        }
    }

    /**
     * Each peer gets a loopback URL on its own port, passed to RemoteHttpUtils with that peer's
     * MachineInfo. Results are only logged, so one failing peer does not stop the loop, and an
     * empty list does nothing.
     */
    public static void offlineInternal(ServerInfo serverInfo, List<ServerInfo> needOperationServers){
        for (ServerInfo needOperationServer : needOperationServers) {
            String offlineUrl = "http://127.0.0.1:" + needOperationServer.getServerport() + "/sapi/framework/service/offline?serviceId=" + serverInfo.getServerName() + "&ips=" + serverInfo.getMachineInfo().getIp();
            String offResult = RemoteHttpUtils.remoteGetHttp(offlineUrl, needOperationServer.getMachineInfo());
            logger.info("优雅停机:推送{}下线url:{}结果：{}", needOperationServer.getIpPortServerName(), offlineUrl, offResult);
        }
    }

    /**
     * 优雅停机线程是否完成
     * @param serverInfo
     * @param checkUrl
     * @param httpTimeout
     * @param time
     * @param count
     * @return
     */
    private static boolean checkThread(ServerInfo serverInfo, String checkUrl, int httpTimeout, int time, int count) {
        // It returns true on an HTTP failure, an unparsable body, a missing status or status
        // "finish", and returns false only after count polls all gave some other status. A count
        // of 0 returns false at once and logs a null status. An interrupted sleep becomes a
        // RuntimeException, which elegantShutdown catches.
        String status = null;
        for (int i = 0; i < count; i++) {
            // 调用接口确认，线程是否全部优雅停机
            HttpResponse rs = HttpRequest.get(checkUrl).timeout(httpTimeout).execute();
            // A null response or a non-2xx status ends polling, since the endpoint can no longer
            // report progress.
            if (rs == null || !rs.isOk()) {
                logger.error("优雅停机:失败，服务{},调用接口失败", serverInfo.getIpPortServerName());
                return true;
            }
            JSONObject rsJson = null;
            // A parse failure is printed and leaves rsJson null, which the next check reports as a
            // parse error.
            try {
                rsJson = JSONObject.parseObject(rs.body());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rsJson == null) {
                logger.error("优雅停机:失败，服务{},调用接口返回结果解析失败", serverInfo.getIpPortServerName());
                return true;
            }
            // Any non-null status other than "finish" leads to a sleep and another poll.
            status = rsJson.getString("status");
            if (status == null) {
                logger.error("优雅停机:失败，服务{},调用接口返回结果错误", serverInfo.getIpPortServerName());
                return true;
            }
            if (status.equals("finish")) {
                logger.info("优雅停机:成功，服务{},线程已全部结束", serverInfo.getIpPortServerName());
                return true;
            }
            // The sleep also runs after the last poll, so a timeout waits one full interval more
            // before it is logged.
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        logger.info("优雅停机:超时，服务{},线程未全部结束，最后一次请求返回status:{}", serverInfo.getIpPortServerName(), status);
        return false;
    }

    /**
     * 获得所有ready状态节点
     */
    public static List<ServerInfo> getNeedOperationServers(ServerInfo serverInfo) {
        // 单体注册
        if (!NacosService.isStandAlone()) {return new ArrayList<>();}
        // 需要操作服务-注册服务
        List<String> joinServerNames = CollectionUtil.newArrayList("E10", "weaver-secondev-service");
        // Outside stand-alone mode the list is empty, so offlineInternal does nothing and
        // checkOffOnlineInternal returns true. In that mode peers come from the E10 and
        // weaver-secondev-service instances.
        List<ServerInfo> needOperationServers = new ArrayList<>();
        for (String joinServerName : joinServerNames) {
            // An instance is dropped only when its name, machine id and port all equal the
            // stopping node's. The same name and machine on port 8081 against 8080 is kept. Each
            // kept instance is refreshed through getStatus, which is one status lookup per
            // instance, and only those with status 6 remain.
            needOperationServers.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(joinServerName)
                    .stream()
                    // 排除当前停机节点
                    .filter(needServerInfo -> !needServerInfo.getServerName().equals(serverInfo.getServerName()) || !needServerInfo.getMachineInfo().getId().equals(serverInfo.getMachineInfo().getId()) || !needServerInfo.getServerport().equals(serverInfo.getServerport()))
                    // 获得ready服务状态信息
                    .map(needServerInfo -> ServerAction.getInstance().getStatus(needServerInfo))
                    // 过滤状态不是ready的服务
                    .filter(needServerInfo -> needServerInfo.getServerstatus() == 6)
                    .collect(Collectors.toList()));
        }
        return needOperationServers;
    }

    /**
     * 校验基础条件-可优雅停机条件
     *
     * @param serverInfo
     * @return
     */
    private static boolean check(ServerInfo serverInfo, String checkUrl, List<ServerInfo> needOperationServers, int httpTimeout) {
        // Only the HTTP result matters here: any 2xx passes and the body is ignored. A timeout or
        // refused connection throws and returns false, so no config is pushed.
        try {
            HttpResponse check = HttpRequest.get(checkUrl).timeout(httpTimeout).execute();
            if (check == null || !check.isOk()) {
                logger.error("优雅停机:不执行，服务{},调用检查接口失败，接口状态：{}", serverInfo.getIpPortServerName(), (check == null ? "check is null" : check.getStatus()));
                return false;
            }
            if(checkOffOnlineInternal(needOperationServers)){return true;}
            return false;
        } catch (Exception e) {
            logger.error("优雅停机:不执行，服务{},调用接口失败，接口异常：{}", serverInfo.getIpPortServerName(), e.getMessage());
            return false;
        }
    }

    /**
     * Outside stand-alone mode it returns true without checks, and an empty peer list also gives
     * true. Otherwise the first peer without a qualifying starter jar ends the check with false.
     */
    public static boolean checkOffOnlineInternal(List<ServerInfo> needOperationServers){
        // 单体注册
        if (NacosService.isStandAlone()) {
            for (ServerInfo needOperationServer : needOperationServers) {
                // 获得组件libs
                List<String> libList = RemoteFileUtil.fileList(needOperationServer.getServerDir() + "/webapps/ROOT/WEB-INF/lib", needOperationServer.getMachineInfo().getId());
                // Jar file names are filtered by prefix, and each is compared as a whole name with
                // the reference name by VersionComparator. At least one jar must rank at or above
                // the 2.50.0 reference.
                List<String> baseJars = libList.stream().filter(jarName -> jarName.startsWith("weaver-framework-remoting-starter")).collect(Collectors.toList());
                if (baseJars.isEmpty()) {
                    logger.error("集群无感1:不执行，未找到服务{}starterJar", needOperationServer.getIpPortServerName());
                    return false;
                }
                // 校验starterJar最低版本
                if (baseJars.stream().noneMatch(baseJar -> VersionComparator.INSTANCE.compare(baseJar, "weaver-framework-remoting-starter-2.50.0.RELEASE.jar") >= 0)) {
                    logger.error("集群无感1:不执行，服务{}starterJar版本太低暂不支持{}", needOperationServer.getIpPortServerName(), baseJars);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 推送配置
     *
     * @param serverInfo
     * @param write
     *
     * @return
     */
    public static synchronized boolean pushConfig(ServerInfo serverInfo, boolean write) {
        // 区分普通模式
        if (NacosService.isStandAlone()) {
            // 获得组件libs
            if (versionNotSupported(serverInfo)) { return false; }
            // In stand-alone mode the node's own common-base jar must pass the version gate. The
            // nginx edit then always runs with reload enabled, and the write flag is not passed
            // on.
            return pushConfigWithStandAlone(serverInfo, true);
        } else {
            // In normal mode write=true adds the node's exclusion rules and write=false blanks
            // them.
            return pushConfigWithNormal(serverInfo, write);
        }
    }

    /**
     * A true result means "do not proceed": it is returned when the lib listing is null or empty,
     * has no common-base jar, or has none at or above 2.40.0.
     */
    private static boolean versionNotSupported(ServerInfo serverInfo) {
        File lib = new File(serverInfo.getServerDir(), "webapps/ROOT/WEB-INF/lib");
        List<String> jars = RemoteFileUtil.fileList(lib.getAbsolutePath(), serverInfo.getMachineInfo().getId());
        if (jars == null || jars.isEmpty()) {
            logger.error("集群无感:不执行，未找到服务{}lib路径", serverInfo.getIpPortServerName());
            return true;
        }
        // 获得baseJar
        List<String> baseJars = jars.stream().filter(jarName -> jarName.startsWith("weaver-framework-common-base-")).collect(Collectors.toList());
        if (baseJars.isEmpty()) {
            logger.error("集群无感:不执行，未找到服务{}baseJar", serverInfo.getIpPortServerName());
            return true;
        }
        // 校验baseJar最低版本
        if (baseJars.stream().noneMatch(baseJar -> VersionComparator.INSTANCE.compare(baseJar, "weaver-framework-common-base-2.40.0.RELEASE.jar") >= 0)) {
            logger.error("集群无感:不执行，服务{}baseJar版本太低暂不支持{}", serverInfo.getIpPortServerName(), baseJars);
            return true;
        }
        return false;
    }

    /**
     * 标准化版本处理方式
     *
     * @param serverInfo
     * @param execReload
     *
     * @return
     */
    private static boolean pushConfigWithStandAlone(ServerInfo serverInfo, boolean execReload) {
        // 获得需要变更的ng服务
        List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        // Zero or several nginx instances are only logged. With zero, nothing is modified and no
        // marker is written, yet the method still returns true.
        if (nginxs.size() != 1) {
            logger.info("nginx服务数量：{}", nginxs.size());
        }
        // The lock is held across every nginx edit and reload, so an offline and a reopen cannot
        // interleave their file rewrites.
        lock.lock();
        try {
            // 遍历nginx服务进行处理
            boolean modified = false;
            for (ServerInfo nginxServer : nginxs) {
                // A failure on one nginx is logged and skipped. The method returns true on each
                // normal path, so pushConfig never reports a per-nginx failure to elegantShutdown.
                if (!pushConfigWithStandAlone(serverInfo, execReload, nginxServer)) {
                    logger.info("nginx:{},下线{}失败", nginxServer.getIpPortServer(), serverInfo.getIpPortServerName());
                    continue;
                }
                modified = true;
            }
            // The marker is written only when at least one nginx was changed. It replaces the
            // node's start-server properties with disableScriptStart=1 and an error text, and
            // clearMark later overwrites it with disableScriptStart=0.
            if (modified) {
                // 写入标记
                File propFile = new File(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/weaver-monitor-start-server.properties");
                boolean writeMark = RemoteFileUtil.writeToFile(propFile.getAbsolutePath(), String.join("\n", CollectionUtil.newArrayList("disableScriptStart=1", "errLog=集群节点已下线，请在运维平台启动服务！")), serverInfo.getMachineInfo().getId());
                logger.info("写入{}标记：{}", propFile.getAbsolutePath(), writeMark);
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 获得planB-ng配置
     *
     * @param serverInfo
     * @param execReload
     *
     * @return
     */
    private static boolean pushConfigWithStandAlone(ServerInfo serverInfo, boolean execReload, ServerInfo nginxServer) {
        // 获得ng配置文件位置
        MachineInfo ngMachineInfo = nginxServer.getMachineInfo();
        // IS_OS_WINDOWS reflects the JVM running this code, not the nginx machine, so the
        // file-name choice follows the local OS.
        File conf = new File(nginxServer.getServerDir() + "/conf.d/", "e10.conf");
        // 判断操作系统windows-upstream.conf
        if (SystemUtils.IS_OS_WINDOWS) {
            conf = new File(nginxServer.getServerDir() + "/conf.d/", "upstream.conf");
        }
        // 获得配置文件
        List<String> confContents = RemoteFileUtil.readLines(conf.getAbsolutePath(), ngMachineInfo.getId());
        // A null or empty read means no editable config for this nginx, which returns false.
        if (confContents == null || confContents.isEmpty()) {
            logger.info("未查询到nginx{}配置{}内容，跳过", nginxServer.getIpPortServerName(), conf.getAbsolutePath());
            return false;
        }
        // 配置内容备份
        File confBackupDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "nginxConf");
        if (!confBackupDir.exists()) {
            confBackupDir.mkdirs();
        }
        File confSrcBackUpFile = new File(confBackupDir.getAbsolutePath(), conf.getName());
        // This untimestamped backup is written only when no file of that name exists, so it keeps
        // the earliest config seen. Per-edit copies go to timestamped files further down.
        if (!confSrcBackUpFile.exists()) {
            FileUtil.writeLines(confContents, confSrcBackUpFile, "utf-8");
        }
        // 解析获得配置列表
        List<NginxUpstream> upstreams = new ArrayList<>();
        try {
            // A parse error or an empty upstream list returns false without touching the remote
            // file.
            upstreams = NginxParser.parseUpstreams(String.join("\n", confContents));
        } catch (IOException e) {
            logger.error("解析nginx" + nginxServer.getIpPortServerName() + "配置异常", e);
            return false;
        }
        if (upstreams.isEmpty()) {
            logger.error("nginx" + nginxServer.getIpPortServerName() + "配置内容为空");
            return false;
        }
        // 定位下线服务位置
        List<String> ipPorts = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName()).stream().map(s -> s.getMachineInfo().getIp() + ":" + s.getServerport()).collect(Collectors.toList());
        List<NginxUpstream> upstreams1 = null;
        try {
            upstreams1 = NginxParser.findUpstream(upstreams, ipPorts);
        } catch (Exception e) {
            logger.error("定位upstream异常" + nginxServer.getIpPortServerName(), e);
            return false;
        }
        if (upstreams1.size() == 0) {
            logger.error("定位到的upstreams为空" + nginxServer.getIpPortServerName());
            return false;
        }
        // One selected upstream with no server entries aborts the edit for the whole nginx.
        if (upstreams1.stream().anyMatch(nginxUpstream -> nginxUpstream.getServers().isEmpty())) {
            logger.error("定位到的servers为空" + nginxServer.getIpPortServerName());
            return false;
        }
        // 下线server
        String delIpPort = serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport();
        // Servers are matched by substring on the ip:port text. The edit aborts only when none of
        // the selected upstreams mentions the stopping node.
        if (upstreams1.stream().allMatch(nginxUpstream -> nginxUpstream.getServers().stream().noneMatch(s -> s.contains(delIpPort)))) {
            logger.error("定位到" + nginxServer.getIpPortServerName() + "的upstream中不包含服务" + delIpPort);
            return false;
        }
        // 记录操作位置
        MonitorKeyValueManager.getInstance().updateKeyValue("historyNginxUpstream_" + serverInfo.getServerName()+nginxServer.getIpPortServerName(), upstreams1.stream().map(NginxUpstream::getName).collect(Collectors.joining(",")));
        // 仅有当前节点的upstream不操作，全部如此则不执行下线
        upstreams1.removeIf(nginxUpstream -> nginxUpstream.getServers().size() == 1);
        if (upstreams1.isEmpty()) {
            logger.error("仅剩当前节点，不删除ng配置" + nginxServer.getIpPortServerName());
            return false;
        }
        // 原文件备份
        File confBackUpFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "nginxConf" + File.separator + conf.getName() + System.currentTimeMillis());
        FileUtil.writeLines(confContents, confBackUpFile, "utf-8");
        // 下线配置
        List<String> afterContents = new ArrayList<>(Arrays.asList(NginxParser.delNginxServerConf(String.join("\n", confContents), upstreams1.stream().map(NginxUpstream::getName).collect(Collectors.toList()), delIpPort).split("\n")));
        // 配置回写
        RemoteFileUtil.writeLinesToFile(conf.getAbsolutePath(), afterContents, ngMachineInfo.getId());

        // The reopen path calls this with execReload false and then runs its own single reload
        // afterwards, so removals and additions take effect together.
        if (execReload) {
            // 重新加载ng配置
            String reloadCmd = "nginx -s reload";
            // Docker deployments reload inside the container, with a binary path that depends on
            // isArm. A null from isArm counts as non-ARM because Boolean.TRUE.equals(null) is
            // false.
            if (ServiceUtil.isDockerDeploy(nginxServer.getServerName())) {
                if (Boolean.TRUE.equals(isArm(nginxServer.getMachineInfo().getId()))) {
                    reloadCmd = "docker exec nginx /opt/nginx/sbin/nginx -s reload";
                } else {
                    reloadCmd = "docker exec nginx /opt/weaver/slb/sbin/nginx -s reload";
                }
            }
            logger.info("nginx(" + nginxServer.getIpPortServerName() + ") reload 执行命令：{}", reloadCmd);
            String ngReloadRs = RemoteShellUtils.executeCommand(nginxServer.getServerDir(), reloadCmd, "nginx -s reload", 60000, ngMachineInfo.getId());
            logger.info("nginx(" + nginxServer.getIpPortServerName() + ") reload 执行结果：{}", ngReloadRs);
        }
        return true;
    }

    /**
     * 标准化版本处理方式
     *
     * @param serverInfo
     * @param write
     *
     * @return
     */
    private static synchronized boolean pushConfigWithNormal(ServerInfo serverInfo, boolean write) {
        // Every exception, including a failed property write or push, is logged and turned into
        // false.
        try {
            String sourceFilePath = new File(SERVER_STOP_TMP_PATH, SERVER_COMMON_PROP).getAbsolutePath();
            File sourceFile = new File(sourceFilePath);
            // The old copy is deleted first so a failed download is not hidden by a file left from
            // an earlier run; a download error stops the push, and an empty result is logged
            // below without stopping.
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            try {
                NacosUtil.getPropFile(SERVER_COMMON_PROP, SERVER_STOP_TMP_PATH);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The freshly downloaded file is read in key order, and it is read before the dubbo
            // lookup below, which can wait for a few seconds.
            Properties sourceProp = PropUtil.getOrderedProperties(sourceFile);
            //假如dubbo端口为空,那么去取一下dubbo端口并且存储到本地
            String dubboPort = getDubboPort(serverInfo, write);
            if (dubboPort == null) {
                return false;
            }
            // An empty download is only logged, and the push still goes ahead.
            if (sourceProp.size() == 0) {
                logger.info("优雅停机:服务{},拉取到的配置为空", serverInfo.getIpPortServerName());
            }
            // Keys hold ip&port inside brackets and values hold ip:port. IP H, http port 8080 and
            // dubbo port 20880 give key ...exclusionRuleMap[H&8080] with value H:8080. With write
            // false both values are "".
            String httpIpPort = serverInfo.getMachineInfo().getIp() + "&" + serverInfo.getServerport();
            String dubboIpPort = serverInfo.getMachineInfo().getIp() + "&" + dubboPort;

            // 存在配置不变更
            PropUtil.putSafeProperties(sourceFilePath, "weaver.common.serviceroute.enable", "true");
            String httpKey = "weaver.common.serviceroute.normal.exclusionRuleMap[" + httpIpPort + "]";
            String httpValue = write ? httpIpPort.replace("&", ":") : "";
            String dubboKey = "weaver.common.serviceroute.normal.exclusionRuleMap[" + dubboIpPort + "]";
            String dubboValue = write ? dubboIpPort.replace("&", ":") : "";
            // When adding, both keys must already hold exactly the target values after trimming
            // before the push is skipped. When blanking, each key only needs to be absent or
            // blank.
            if (write) {
                if (sourceProp.getProperty(httpKey) != null && sourceProp.getProperty(httpKey).trim().equals(httpValue) && sourceProp.getProperty(dubboKey) != null && sourceProp.getProperty(dubboKey).trim().equals(dubboValue)) {
                    logger.info("优雅停机:服务{},配置已存在", serverInfo.getIpPortServerName());
                    return true;
                }
            } else {
                if ((sourceProp.getProperty(httpKey) == null || sourceProp.getProperty(httpKey).trim().equals(httpValue)) && (sourceProp.getProperty(dubboKey) == null || sourceProp.getProperty(dubboKey).trim().equals(dubboValue))) {
                    logger.info("服务{},配置已被置空，无需处理", serverInfo.getIpPortServerName());
                    return true;
                }
            }

            // 配置变更 - httpKey
            PropUtil.putSafeProperties(sourceFilePath, httpKey, httpValue);
            // 配置变更 - dubboKey
            PropUtil.putSafeProperties(sourceFilePath, dubboKey, dubboValue);
            NacosUtil.pushNew(SERVER_COMMON_PROP, sourceFilePath);
            logger.info((write ? "优雅停机:" : "") + "服务{},配置已推送", serverInfo.getIpPortServerName());
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 获得机器dubbo端口
     * @param serverInfo
     * @param write
     *
     * @return
     * @throws RobotStatusException
     */
    private static String getDubboPort(ServerInfo serverInfo, boolean write) throws RobotStatusException {
        // The first lookup is followed by up to three retries, each after a one-second sleep. The
        // sleep comes before the blank check, so a port found at once still costs one second, and
        // a port never found costs three seconds and four lookups.
        String dubboPort = ServerRuntimeHelper.getDubboPort(serverInfo.getId());

        //多次尝试获取端口号
        for (int i = 0 ; i < 3; i++) {
            ThreadUtil.sleep(1000);
            if(!StringUtils.isBlank(dubboPort)){
                break;
            }
            dubboPort = ServerRuntimeHelper.getDubboPort(serverInfo.getId());
        }
        // The cache file is keyed by the node's ip-port-name. A live lookup refreshes it, and a
        // failed live lookup falls back to it. A failure to create the file is only logged, and
        // the write is still tried.
        File serverRuntimeProp = new File(RuntimeUtil.getMonitorAppConf(), "serverRuntime.properties");
        if (StringUtils.isBlank(dubboPort)) {
            dubboPort = PropUtil.getProperties(serverRuntimeProp.getAbsolutePath(), serverInfo.getIpPortServerName());
            if (StringUtils.isBlank(dubboPort)) {
                logger.error((write ? "优雅停机:失败，" : "") + "服务{},未找到dubbo端口", serverInfo.getIpPortServerName());
                return null;
            }
        } else {
            if (!serverRuntimeProp.exists()) {
                try {
                    serverRuntimeProp.createNewFile();
                } catch (Exception e) {
                    logger.error("创建serverRuntime.properties异常", e);
                }
            }
            PropUtil.writeProperties(serverRuntimeProp.getAbsolutePath(), serverInfo.getIpPortServerName(), dubboPort);
        }
        return dubboPort;
    }

    /**
     * 清除标记
     * @param serverInfo
     */
    public static void clearMark(ServerInfo serverInfo) {
        // Unlike elegantShutdown, it requires at least two instances, so an empty instance list
        // also returns here.
        if (!NacosService.isStandAlone()) {
            return;
        }

        if (elegantShutdownSpecialServer.contains(serverInfo.getServerName())) {
            return;
        }

        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
        if (serverInfos.size() < 2) {
            return;
        }
        if (versionNotSupported(serverInfo)) {
            return;
        }
        File propFile = new File(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/weaver-monitor-start-server.properties");
        // The file is rewritten with this one line, which replaces both lines of the offline
        // marker.
        boolean writeMark = RemoteFileUtil.writeToFile(propFile.getAbsolutePath(), "disableScriptStart=0", serverInfo.getMachineInfo().getId());
        logger.info("清除{}标记：{}", propFile.getAbsolutePath(), writeMark);
    }

    /**
     * 单体方式开启流量接入
     * @param serverInfo
     */
    public static void standAloneOpenNodeAccess(ServerInfo serverInfo) {
        // Same gates as clearMark: stand-alone mode only, not a special service, at least two
        // instances and a supported base jar.
        if (!NacosService.isStandAlone()) {
            logger.info("非单体");
            return;
        }
        if (elegantShutdownSpecialServer.contains(serverInfo.getServerName())) {
            return;
        }
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
        if (serverInfos.size() < 2) {
            logger.info("非集群");
            return;
        }
        if (versionNotSupported(serverInfo)) {
            return;
        }
        // Up to 12 polls with 10-second sleeps give the two minutes named in the timeout log.
        // Status 6 ends the wait with success. Status 1, read before the sleep, ends it early with
        // failure.
        boolean startSuccess = false;
        for (int i = 0; i < 12; i++) {
            // getStatus returns a fresh ServerInfo that replaces the parameter, so later steps use
            // the latest status.
            serverInfo = ServerAction.getInstance().getStatus(serverInfo.getId());
            startSuccess = serverInfo.getServerstatus() == 6;
            if (startSuccess) {
                break;
            }
            ThreadUtil.sleep(10000L);
            if(serverInfo.getServerstatus()==1){break;}
        }
        if (startSuccess) {
            // 获得需要变更的ng服务
            List<ServerInfo> nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if (nginxs.size() != 1) {
                logger.info("nginx服务数量：{}", nginxs.size());
            }
            // This is the same lock as the offline path, so a reopen never overlaps an offline
            // edit.
            lock.lock();
            try {
                // 遍历nginx服务进行处理
                for (ServerInfo nginxServer : nginxs) {
                    // The per-nginx result is only logged, so one failing nginx does not stop the
                    // others.
                    logger.info("nginx服务{}流量切入,结果：{}", nginxServer.getIpPortServerName(), standAloneOpenNodeAccess(serverInfo, nginxServer, serverInfos));
                }
            } finally {
                lock.unlock();
            }
        } else {
            logger.error("启动完成后超时2分钟还是无法访问，nginx流量不切入,服务状态：" + serverInfo.getServerstatus());
        }
    }

    /**
     * It restores the node in the upstreams recorded when it was taken offline. It also runs,
     * without its own reload, the offline edit for a recorded upstream's sole server when that
     * server has status 1. One reload then applies the add and any removals together.
     */
    private static boolean standAloneOpenNodeAccess(ServerInfo serverInfo, ServerInfo nginxServer, List<ServerInfo> serverInfos) {
        // 获取历史upstream配置
        String historyUpstream = MonitorKeyValueManager.getInstance().getValue("historyNginxUpstream_" + serverInfo.getServerName()+nginxServer.getIpPortServerName());
        // The key is written only by the offline edit, so a node never taken out through it has no
        // history here, and false is returned.
        if (StringUtils.isBlank(historyUpstream)) {
            logger.error("未找到historyNginxUpstream");
            return false;
        }
        List<String> historyUpstreams = new ArrayList<>(Arrays.asList(historyUpstream.split(",")));
        // 获得ng配置文件位置
        MachineInfo ngMachineInfo = nginxServer.getMachineInfo();
        File conf = new File(nginxServer.getServerDir() + "/conf.d/", "e10.conf");
        // 判断操作系统windows-upstream.conf
        if (SystemUtils.IS_OS_WINDOWS) {
            conf = new File(nginxServer.getServerDir() + "/conf.d/", "upstream.conf");
        }
        // 获得配置文件
        List<String> confContents = RemoteFileUtil.readLines(conf.getAbsolutePath(), ngMachineInfo.getId());
        // 解析配置
        List<NginxUpstream> nginxUpstreams = null;
        // The read result is not checked first, so a null read makes String.join throw inside this
        // try and is reported as a parse error.
        try {
            nginxUpstreams = NginxParser.parseUpstreams(String.join("\n", confContents));
        } catch (Exception e) {
            logger.error("启动后解析ng错误,流量无法切入", e);
            return false;
        }
        // Only upstreams whose names were recorded are considered, so upstreams renamed since the
        // offline step are not found.
        List<NginxUpstream> finds = nginxUpstreams.stream().filter(nu -> historyUpstreams.contains(nu.getName())).collect(Collectors.toList());
        if (finds.size() == 0) {
            logger.error("启动后解析ng错误,未找到upstream:" + historyUpstream + ",流量无法切入");
            return false;
        }
        String ipPort = serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport();
        // 处理upstream-servers中已存在不处理
        if (finds.stream().allMatch(nginxUpstream -> nginxUpstream.getServers().stream().anyMatch(server -> server.contains(ipPort)))) {
            logger.error("启动后解析ng,server已存在");
            return false;
        }

        // An upstream is kept when at least one of its server entries does not match ipPort. An
        // upstream that lists only this node is left out, and one that lists this node and another
        // server is kept.
        List<NginxUpstream> opNginxUpstreams = finds.stream().filter(nginxUpstream -> nginxUpstream.getServers().stream().anyMatch(server -> !server.contains(ipPort))).collect(Collectors.toList());

        // 原文件备份
        File confBackUpFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + "nginxConf" + File.separator + conf.getName() + System.currentTimeMillis());
        FileUtil.writeLines(confContents, confBackUpFile, "utf-8");

        // 上线配置
        List<String> afterContents = new ArrayList<>(Arrays.asList(NginxParser.addNginxServerConf(String.join("\n", confContents), opNginxUpstreams.stream().map(NginxUpstream::getName).collect(Collectors.toList()), ipPort).split("\n")));

        // 配置回写
        RemoteFileUtil.writeLinesToFile(conf.getAbsolutePath(), afterContents, ngMachineInfo.getId());

        // planb/单体方式-清除已下线服务配置
        if (finds.stream().anyMatch(nginxUpstream -> nginxUpstream.getServers().size() == 1)) {
            List<NginxUpstream> needDelNginxUpstreams = finds.stream().filter(nginxUpstream -> nginxUpstream.getServers().size() == 1).collect(Collectors.toList());
            List<String> deletedServerIds = new ArrayList<>();
            for (NginxUpstream needDelNginxUpstream : needDelNginxUpstreams) {
                List<ServerInfo> confServers = serverInfos.stream().filter(s -> StringUtils.equalsIgnoreCase(s.getMachineInfo().getIp() + ":" + s.getServerport(), needDelNginxUpstream.getServers().get(0))).collect(Collectors.toList());
                if (confServers.size() == 1) {
                    ServerInfo confServer = confServers.get(0);
                    // This id list stops the same instance from being taken offline twice when it
                    // is the sole server of several upstreams.
                    if (deletedServerIds.contains(confServer.getId())) {continue;}
                    confServer = ServerAction.getInstance().getStatus(confServer.getId());
                    if (confServer.getServerstatus() == 1) {
                        // The lock is re-entered here. The call also records history and writes
                        // the disable marker for that stopped instance.
                        pushConfigWithStandAlone(confServer, false);
                        deletedServerIds.add(confServer.getId());
                    }
                }
            }
        }
        // 重新加载ng配置
        String reloadCmd = "nginx -s reload";
        if (ServiceUtil.isDockerDeploy(nginxServer.getServerName())) {
            if (Boolean.TRUE.equals(isArm(nginxServer.getMachineInfo().getId()))) {
                reloadCmd = "docker exec nginx /opt/nginx/sbin/nginx -s reload";
            } else {
                reloadCmd = "docker exec nginx /opt/weaver/slb/sbin/nginx -s reload";
            }
        }
        logger.info("nginx reload 执行命令：{}", reloadCmd);
        String ngReloadRs = RemoteShellUtils.executeCommand(nginxServer.getServerDir(), reloadCmd, "nginx -s reload", 60000, ngMachineInfo.getId());
        logger.info("nginx reload 执行结果：{}", ngReloadRs);
        return true;
    }

    /**
     * The class and method are loaded once and cached, but each call creates a new instance
     * through newInstance. Any reflection or invocation failure is printed and gives null, which
     * the reload logic treats as non-ARM.
     */
    public static Boolean isArm(String machineId) {
        Boolean rs = null;
        try {
            if(classInstance==null) {
                classInstance=RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
                method = classInstance.getMethod("isArm", String.class);
            }
            Object instance = classInstance.newInstance();
            rs= (Boolean)(method.invoke(instance,machineId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }
}
