/*
 * Runs shell commands and moves files on monitored machines. When the IP belongs to the master
 * monitor node the work runs in-process; otherwise it goes over SSH through cached JSch sessions.
 * Connection details (user, port, password) are read from the hosts file in the ansible config
 * directory, cached per IP in hostCache, and turned into live sessions in sessions. getSession
 * logs in on demand through reFreshSession and loginAccount, which fill both maps. The command
 * runners rewrite the script (JDK environment, sudo wrapper), run it on an exec channel, and
 * refresh the session and retry once on a JSchException. Transfers use SFTP for remote hosts and
 * local copies for the master node.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.extra.ssh.JschUtil;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.UtilShell;

public class XcShellUtils {
    /**
     * Milliseconds handed to session.connect, bounding the SSH handshake at 45 s;
     * SSH_SESSION_TIMEOUT (60 s) is the socket read timeout set through setTimeout before
     * connecting.
     */
    private static final int SSH_CONNECT_TIMEOUT = 45000;
    private static final int SSH_SESSION_TIMEOUT = 60000;
    /**
     * Value for JSch's StrictHostKeyChecking option; "no" lets a session connect to a host whose
     * key is not already recorded locally.
     */
    private static final String STRICT_HOST_KEY_CHECKING = "no";
    private static final String LOG_MODULE = "initRemoteUtil";
    /**
     * Printed in place of the password in the failure log lines of loginAccount and
     * checkAccountInfo.
     */
    private static final String MASKED_PASSWORD = "***";

    /**
     * Connected sessions keyed by the IP string exactly as callers pass it, not the formatted
     * form. loginAccount adds entries; close and clearCache remove them. Plain HashMap shared by
     * all callers.
     */
    static HashMap<String,Session>sessions=new HashMap<>();
    /**
     * Per-IP map with keys user, port and pass. Its presence is what isLogin and hasLogin test.
     * loginAccount fills it; getServerInfo fills it only when all three values are non-empty;
     * doLinuxShellByJava may store a partial map.
     */
    private static HashMap<String,HashMap<String,String>> hostCache=new HashMap<>();
    /**
     * Result map of getServerInfoL. It is cleared at the start of every call and returned itself,
     * so a caller's reference changes on the next call.
     */
    private static HashMap<String,HashMap<String,String>> hostCa=new HashMap<>();
    /**
     * Used here only by getServerInfoL, to list monitor entries for container deployment.
     */
    private static MonitorAgentService server = new MonitorAgentService();
    /**
     * Path of the hosts file, computed once when the class loads; checkConnByAnsible reads it,
     * while the other readers here rebuild the same path on each call.
     */
    private static String hostsFileName ;

    static {
        // init runs before hostsFileName is assigned. It probes every enabled machine with date,
        // opening and caching SSH sessions as a side effect of class loading.
        if (EnvHelper.isAroundContainer()){
            init();
        }
        hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CreateServerService.CONNECTION_HOSTS);
    }

    /**
     * 一键测试连接结果
     */
    public static HashMap<String, String> checkAll() {
        // Maps each enabled machine's IP to the output of date, or to the exception message when
        // the call throws (for example getSession's BaseException when the IP has no hosts-file
        // line). A later machine with the same IP overwrites the earlier entry.
        HashMap<String, String> result = new HashMap<>();

        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            String ip = machineInfo.getIp();
            try {
                String date = doLinuxShellRemote(ip, "date");
                result.put(ip, date);
            } catch (Exception e) {
                result.put(ip, e.getMessage());
            }
        }
        return result;
    }

    /**
     * getSession logs in if no session exists and throws BaseException when that fails, so this
     * returns true or throws; false comes back when a session exists but hostCache has no entry,
     * as after updateConnectionHost.
     */
    public static boolean isLogin(String ip){
        getSession(ip);
        return hostCache.containsKey(ip);
    }
    public static boolean hasLogin(String ip){
        // A cached entry counts as logged in without checking whether its session is still
        // connected.
        if (hostCache.containsKey(ip)){
            return true;
        }
        // Unlike isLogin this does not throw: reFreshSession only attempts a login from the hosts
        // file and reports through hostCache.
        reFreshSession(ip);
        return hostCache.containsKey(ip);
    }

    public static void clearCache(String ip){
        // 有ansible时不进行直接清除
        if (PlatformConfigHelper.withAnsible){
            return;
        }
        // getSession may first log in (or throw BaseException) only so that the new session can be
        // disconnected right away.
        Session session = getSession(ip);
        if (session!=null){
            session.disconnect();
            sessions.remove(ip);
        }
        if (hostCache.get(ip)!=null){
            hostCache.remove(ip);
        }
    }

    public static HashMap<String,String>getServerInfo(String ip){
        // Cached lookup; the first call for an IP reads the hosts file.
        return getServerInfo(ip,true);
    }
    public static HashMap<String,HashMap<String,String>>getServerInfoList(){
        return getServerInfoL();
    }
    public static HashMap<String,String>getServerInfo(String ip,boolean withCache){
        // withCache false always rereads the hosts file. A cache miss also rereads it, and can
        // repopulate the cache.
        if (!withCache || !hostCache.containsKey(ip)){
            HashMap<String,String> hashMap=new HashMap<>();
            String hostsFileName= String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(),File.separator,CreateServerService.CONNECTION_HOSTS);
            List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
            for(String content:contents) {
                // Fields 2, 3 and 4 of a line are key=value pairs for user, port and password;
                // substringAfter keeps the text after the first '=', so "ansible_port=22" yields
                // "22".
                String[] s = CreateServerService.splitHostsLine(content);
                if (org.apache.commons.lang3.StringUtils.equals(ip,s[0].trim())){

                    hashMap.put("user",org.apache.commons.lang3.StringUtils.substringAfter(s[2],"="));
                    hashMap.put("port",org.apache.commons.lang3.StringUtils.substringAfter(s[3],"="));
                    hashMap.put("pass",org.apache.commons.lang3.StringUtils.substringAfter(s[4],"="));
                    // Only complete entries are cached. An entry with a blank value is still
                    // returned, so the next call reads the file again.
                    if(hashMap.entrySet().stream().allMatch(e->org.apache.commons.lang3.StringUtils.isNotEmpty(e.getValue()))) {
                        hostCache.put(ip, hashMap);
                    }
                    // The first matching line wins. When no line matches, an empty map is returned
                    // and nothing is cached, so get("user") on it yields null.
                    return hashMap;
                }
            }
            return hashMap;
        }else {
            return hostCache.get(ip);
        }

    }
	
	public static HashMap<String,HashMap<String,String>>getServerInfoL(){
        // Rebuilt from scratch on every call. Only the first page of at most 100 monitor entries
        // is considered, and an IP already added is skipped.
        hostCa.clear();
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        List<MonitorInfo> content1 = pageMS.getContent();
        for (MonitorInfo monitorInfo : content1) {
            if (hostCa.containsKey(monitorInfo.getIp())){
                continue;
            }
            HashMap<String,String> hashMap=new HashMap<>();
            String hostsFileName= String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(),File.separator,CreateServerService.CONNECTION_HOSTS);
            // On Windows no hosts file is read; each IP gets only an empty "path" value.
            if (SystemUtils.IS_OS_WINDOWS){
                hashMap.put("path","");
                hostCa.put(monitorInfo.getIp(),hashMap);
                continue;
            }
            List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
            // The loop does not stop at the first match, so a later line for the same IP
            // overwrites the values and puts the map again.
            for(String content:contents) {
                String[] s = CreateServerService.splitHostsLine(content);
                if (org.apache.commons.lang3.StringUtils.equals(monitorInfo.getIp(),s[0].trim())){

                    hashMap.put("user",org.apache.commons.lang3.StringUtils.substringAfter(s[2],"="));
                    hashMap.put("port",org.apache.commons.lang3.StringUtils.substringAfter(s[3],"="));
                    hashMap.put("pass",org.apache.commons.lang3.StringUtils.substringAfter(s[4],"="));
                    // Keeps the part of the monitor directory after the last occurrence of the
                    // marker segment; for "/opt/<marker>/node1" that is "node1", and without the
                    // marker the whole directory is kept.
                    String[] parts = monitorInfo.getMonitorDir().split("e-monitor-robot/");
                    String parentPath = parts[parts.length - 1];
                    hashMap.put("path",parentPath);
                    // An IP with an incomplete entry is not added, so a later monitor entry with
                    // the same IP is processed again.
                    if(hashMap.entrySet().stream().allMatch(e->org.apache.commons.lang3.StringUtils.isNotEmpty(e.getValue()))) {
                        hostCa.put(monitorInfo.getIp(), hashMap);
                    }
                }
            }
        }
        return hostCa;
    }

    public static String whoAmI(String ip){
        // For the master node this is the user the JVM runs as, not an SSH login.
        if (isMasterMonitor_ByIp(ip)) {
            return System.getProperty("user.name");
        }
        // getSession logs in if needed (or throws); the user then comes from the cached
        // credentials, not from running whoami.
        if (getSession(ip)!=null){
            return hostCache.get(ip).get("user");
        }
        return "";
    }
    /**
     * Returns one map (ip, user, port, pass) per hosts-file line whose first field is an IP or
     * resolves through XcUtils.getIp; other lines are skipped. Duplicates are kept in file order,
     * and reFreshSession relies on that order because it uses the first match.
     */
    public static List<HashMap<String,String>>getServerInfo(){
        List<HashMap<String,String>>serverInfoList=new ArrayList<>();
        String hostsFileName=String.format("%s%s%s",RuntimeUtil.getAnsibleConfPath(),File.separator,CreateServerService.CONNECTION_HOSTS);
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for(String content:contents) {
            HashMap<String,String>hashMap=new HashMap<>();
            String[] s = CreateServerService.splitHostsLine(content);
            String ip=s[0].trim();
            if (org.apache.commons.lang3.StringUtils.isEmpty(XcUtils.getIp(ip)) && !IPUtil.isIp(ip,true)){
                continue;
            }
            hashMap.put("ip",ip);
            hashMap.put("user",org.apache.commons.lang3.StringUtils.substringAfter(s[2],"="));
            hashMap.put("port",org.apache.commons.lang3.StringUtils.substringAfter(s[3],"="));
            hashMap.put("pass",org.apache.commons.lang3.StringUtils.substringAfter(s[4],"="));
            serverInfoList.add(hashMap);
        }
        return serverInfoList;
    }

    public static void init(){
        // Each enabled machine is probed in turn and the outcome is logged under LOG_MODULE.
        // Failures are captured as messages, so one unreachable host does not stop the rest.
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        for (MachineInfo machineInfo : enableMachineInfo) {
            String ip = machineInfo.getIp();
            String re = "";
            try {
                re = doLinuxShellRemote(ip, "date");
            } catch (Exception e) {
                re = e.getMessage();
            } finally {
                LogUtil.writeLog(LOG_MODULE, "", ip + "连接测试结果:" + re);
            }
        }
    }

    public static boolean checkConnByAnsible(String ip){
        // With ansible the check runs `ansible -i <hosts> <ip> -a "cat /etc/hosts"` with a 5 s
        // limit and judges the JSON output. Without ansible it makes a throwaway SSH login using
        // the hosts-file credentials.
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<String>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-a");
            cmdParam.add("cat /etc/hosts");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 5000L, "");
            // 解析json文件中返回的stat
            Map<String, Object> parseResultMap = parseResult(result, ip);
            // parseResult puts a Boolean under "success" on every path, so the unboxing on return
            // has a value.
            Boolean success = (Boolean) parseResultMap.get("success");

            return success;
        }else{
            CreateServerService.AnsibleRs ansibleRs = checkConnConfigOnly(ip);
            if (ansibleRs.isFailed()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Walks the JSON as stats.<ip>.ok, then plays[0].tasks[0].hosts.<ip>.stdout. ok == 1 counts as
     * success and takes stdout as the message. Otherwise the message is the "reason" field of the
     * JSON found in stdout once ScriptConstant.SCRIPT_RESULT_SEPARATOR is removed.
     */
    private static Map<String, Object> parseResult(String result, String ip) {

        // 解析json文件中返回的stat
        Map<String, Object> parseResultMap = new HashMap<>();
        boolean success = false;
        String msg = "";
        Map<String, Object> resultMap = null;
        try {
            resultMap = JsonUtil.toObjectMap(result);
        } catch (Exception e) {
            parseResultMap.put("success", success);
            parseResultMap.put("msg", result);
            return parseResultMap;
        }

        try {
            Map<String, Object> statsMap = (Map<String, Object>) resultMap.get("stats");
            Map<String, Object> ipMap = (Map<String, Object>) statsMap.get(ip);

            Integer ok = (Integer) ipMap.get("ok");
            if (ok == 1) {
                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> zeroMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) zeroMap.get("tasks");
                Map<String, Object> zero2Map = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) zero2Map.get("hosts");
                Map<String, Object> ipMapFailed = (Map<String, Object>) hostsMap.get(ip);
                msg = ipMapFailed.get("stdout")+"";
                success = true;
            } else {
                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> zeroMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) zeroMap.get("tasks");
                Map<String, Object> zero2Map = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) zero2Map.get("hosts");
                Map<String, Object> ipMapFailed = (Map<String, Object>) hostsMap.get(ip);
                String temp = (String) ipMapFailed.get("stdout");
                msg = (String) JsonUtil.toObjectMap(temp.replace(ScriptConstant.SCRIPT_RESULT_SEPARATOR, "")).get("reason");
            }
        } catch (Exception e) {
            parseResultMap.put("msg", result);
        }

        parseResultMap.put("success", success);
        return parseResultMap;
    }

    /**
     * Boolean view of loginAccount; on success the session and credentials stay cached.
     */
    private static boolean loginOneAccount(String ip, String user, Integer port, String pass){
        return loginAccount(ip, user, port, pass).isSuccess();
    }


    /**
     * Starts from success and switches to failure on each rejected step. Example: port 0 or 65536
     * fails validation before any connection attempt.
     */
    public static ConnResult loginAccount(String ip, String user, Integer port, String pass) {
        ConnResult connResult = new ConnResult();
        connResult.setSuccess(true);
        connResult.setErrmsg("");

        if (org.apache.commons.lang3.StringUtils.isEmpty(ip) || org.apache.commons.lang3.StringUtils.isEmpty(user) || port == null || port < 1 || port > 65535) {
            String errMsg = "参数非法：IP/用户名不能为空，端口需在1-65535之间";
            LogUtil.writeLog(LOG_MODULE, "", errMsg);
            connResult.setSuccess(false);
            connResult.setErrmsg(errMsg);
            return connResult;
        }

        // The master node needs no SSH session; success is returned without touching sessions or
        // hostCache.
        if (isMasterMonitor_ByIp(ip)) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("IP: %s 为主监控节点，跳过SSH登录", ip));
            return connResult;
        }

        Session session = null;
        try {
            JSch jSch = new JSch();
            String formattedIp = IPUtil.formatIp(ip);

            // A configured private key takes precedence, and pass is then not used for
            // authentication, although it is still cached below for sudo.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(PlatformConfigHelper.priKeyPath)) {
                jSch.addIdentity(PlatformConfigHelper.priKeyPath);
                session = jSch.getSession(user, formattedIp, port);
                LogUtil.writeLog(LOG_MODULE, "", String.format("用私钥初始化SSH会话（IP: %s, 端口: %d）", formattedIp, port));
            } else {
                if (org.apache.commons.lang3.StringUtils.isEmpty(pass)) {
                    String errMsg = "未配置私钥且密码为空，无法发起SSH登录";
                    LogUtil.writeLog(LOG_MODULE, "", errMsg);
                    connResult.setSuccess(false);
                    connResult.setErrmsg(errMsg);
                    return connResult;
                }
                session = jSch.getSession(user, formattedIp, port);
                session.setPassword(pass);
                LogUtil.writeLog(LOG_MODULE, "", String.format("用密码初始化SSH会话（IP: %s, 端口: %d）", formattedIp, port));
            }

            session.setConfig("StrictHostKeyChecking", STRICT_HOST_KEY_CHECKING);
            session.setTimeout(SSH_SESSION_TIMEOUT);
            session.connect(SSH_CONNECT_TIMEOUT);
            // Both maps must be filled before the date probe: doLinuxShellRemote reaches
            // getSession, which would otherwise start another login through reFreshSession.
            sessions.put(ip, session);

            HashMap<String, String> hostInfo = new HashMap<>();
            hostInfo.put("user", user);
            hostInfo.put("port", String.valueOf(port));
            hostInfo.put("pass", pass);
            hostCache.put(ip, hostInfo);

            String dateResult = doLinuxShellRemote(ip, "date");
            // A password-expiry notice in the probe output counts as a failed login. The session
            // is closed and the credentials are dropped, so later calls try again from the hosts
            // file.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(dateResult) && dateResult.contains("expired")) {
                LogUtil.writeLog(LOG_MODULE, "", String.format("IP: %s SSH密码过期，执行date命令测试结果：%s", ip, dateResult));
                connResult.setSuccess(false);
                connResult.setErrmsg(String.format("IP: %s 账号密码过期，请联系管理员重新配置", ip));
                close(ip);
                hostCache.remove(ip);
                return connResult;
            }

            connResult.setSuccess(true);
            LogUtil.writeLog(LOG_MODULE, "", String.format("IP: %s SSH登录成功，执行date命令测试结果：%s", ip, dateResult));

        } catch (JSchException e) {
            String maskedPass = MASKED_PASSWORD;
            String logMsg = String.format("IP: %s, 端口: %d, 用户名: %s, 密码: %s SSH连接失败：%s",
                    ip, port, user, maskedPass, XcUtils.getExceptionString(e));
            LogUtil.writeLog(LOG_MODULE, "", logMsg);

            connResult.setSuccess(false);
            connResult.setErrmsg(String.format("SSH登录失败：%s", e.getMessage()));
        }
        return connResult;
    }

    /**
     * Same validation and login as loginAccount, but the session is a throwaway. It is never
     * stored in sessions or hostCache and is disconnected in finally whatever the outcome.
     */
    public static CreateServerService.AnsibleRs checkAccountInfo(String ip, String user, Integer port, String pass) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(ip) || org.apache.commons.lang3.StringUtils.isEmpty(user) || port == null || port < 1 || port > 65535) {
            String errMsg = "参数非法：IP/用户名不能为空，端口需在1-65535之间";
            LogUtil.writeLog(LOG_MODULE, "", errMsg);
            return CreateServerService.AnsibleRs.failed(errMsg);
        }

        // The master node is reported as reachable without any connection.
        if (isMasterMonitor_ByIp(ip)) {
            LogUtil.writeLog(LOG_MODULE, "", String.format("IP: %s 为主监控节点，跳过SSH连接测试", ip));
            return CreateServerService.AnsibleRs.success;
        }

        Session session = null;
        try {
            JSch jSch = new JSch();
            String formattedIp = IPUtil.formatIp(ip);

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(PlatformConfigHelper.priKeyPath)) {
                jSch.addIdentity(PlatformConfigHelper.priKeyPath);
                session = jSch.getSession(user, formattedIp, port);
                LogUtil.writeLog(LOG_MODULE, "", String.format("用私钥初始化SSH会话（IP: %s, 端口: %d）", formattedIp, port));
            } else {
                if (org.apache.commons.lang3.StringUtils.isEmpty(pass)) {
                    String errMsg = "未配置私钥且密码为空，无法发起SSH连接";
                    LogUtil.writeLog(LOG_MODULE, "", errMsg);
                    return CreateServerService.AnsibleRs.failed(errMsg);
                }
                session = jSch.getSession(user, formattedIp, port);
                session.setPassword(pass);
                LogUtil.writeLog(LOG_MODULE, "", String.format("用密码初始化SSH会话（IP: %s, 端口: %d）", formattedIp, port));
            }

            session.setConfig("StrictHostKeyChecking", STRICT_HOST_KEY_CHECKING);
            session.setTimeout(SSH_SESSION_TIMEOUT);
            session.connect(SSH_CONNECT_TIMEOUT);
            LogUtil.writeLog(LOG_MODULE, "", String.format("IP: %s, 端口: %d SSH连接测试成功", ip, port));
            return CreateServerService.AnsibleRs.success;

        } catch (JSchException e) {
            String maskedPass = MASKED_PASSWORD;
            String logMsg = String.format("IP: %s, 端口: %d, 用户名: %s, 密码: %s SSH连接失败：%s",
                    ip, port, user, maskedPass, XcUtils.getExceptionString(e));
            LogUtil.writeLog(LOG_MODULE, "", logMsg);
            return CreateServerService.AnsibleRs.failed(String.format("SSH连接失败：%s", e.getMessage()));
        } finally {
            // The disconnect runs after a return value is chosen, covering the success return and
            // the exception path.
            if (session != null && session.isConnected()) {
                session.disconnect();
                LogUtil.writeLog(LOG_MODULE, "", String.format("仅测试，关闭SSH会话（IP: %s, 端口: %d）", session.getHost(), session.getPort()));
            }
        }
    }
    /**
     * Disconnects every cached session but leaves the entries in the map. getSession keeps
     * returning them, and the next exec fails with a JSchException that triggers the
     * refresh-and-retry path.
     */
    public static void closeAll(){
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session=entry.getValue();
            if(session.isConnected()) {
                session.disconnect();
            }
        }
    }

    /**
     * Removes the entry so the next getSession logs in again. Exceptions are only logged, so
     * callers can always call this.
     */
    public static void close(String ip){
        try {
            Session session = sessions.get(ip);
            if (session == null) {
                return;
            }
            if (session.isConnected())
                session.disconnect();
            sessions.remove(ip);
        }catch (Exception e){
            LogUtil.writeLog(LOG_MODULE, "",String.format("关闭SSH会话失败 IP: %s exception: %s",  ip, e.getMessage()));
        }
    }

    private static boolean isMasterMonitor_ByIp(String ip){
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
    }
    private static boolean isMasterMonitor(String machineId){
        return MachineInfoManager.getInstance().isMasterMonitor(machineId);
    }

    /**
     * Wraps the value in single quotes for the shell, turning each embedded quote into '\''
     * (close, escaped quote, reopen); "it's" becomes 'it'\''s'. null becomes 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


    /**
     * Master-node IPs go through doLinuxShell, which resolves the local machine's IP and comes
     * back to doLinuxShellByJava. Other IPs go straight to the SSH runner. Both paths log under
     * mark "xc".
     */
    public static XcShellResult doLinuxShellRemote2(String ip, String script){
        XcShellResult result;
        // 如果ip为本机ip，则直接本地执行
        if (isMasterMonitor_ByIp(ip)) {
            result = doLinuxShell(script,"xc");
        } else {
            result = doLinuxShellByJava(ip, script, "xc");
        }
        return result;
    }

    public static XcShellResult doLinuxShellRemote2(String ip, String script,String mark){
        XcShellResult result;
        // 如果ip为本机ip，则直接本地执行
        if (isMasterMonitor_ByIp(ip)) {
            result = doLinuxShell(script,mark);
        } else {
            result = doLinuxShellByJava(ip,script, mark);
        }
        return result;
    }

    /**
     * Returns only the output text; the exit-status flag is dropped, so a failed command is
     * indistinguishable from one whose output looks the same.
     */
    public static String doLinuxShellRemote(String ip, String script,String mark){
        String result = "";
        // 如果ip为本机ip，则直接本地执行
        if (isMasterMonitor_ByIp(ip)) {
            result = doLinuxShellLocal(script,mark);
        } else {
            result = doLinuxShellByJava(ip,script,mark).getResult();
        }
        return result;
    }
    /**
     * Same routing as doLinuxShellRemote, but both branches take the root variant, which adds the
     * sudo wrapper when the connection user is not root and sudo is enabled.
     */
    public static String doLinuxShellRemote_Root(String ip, String script,String mark){
        String result = "";
        // 如果ip为本机ip，则直接本地执行
        if (isMasterMonitor_ByIp(ip)) {
            result = doLinuxShellLocal_Root(script,mark);
        } else {
            result = doLinuxShellByJava_Root(ip,script,mark).getResult();
        }
        return result;
    }

    public static String doLinuxShellRemote(String ip, String script) {
        return doLinuxShellRemote(ip, script, "xc");
    }

    public static String doLinuxShellRemote_Root(String ip, String script) {
        return doLinuxShellRemote_Root(ip, script, "xc");
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String script) {
        return doLinuxShellRemoteWithMachineId(machineId, script, "xc");
    }

    public static boolean doLinuxShellRemoteWithMachineId(String machineId, List<String> scriptList) {
        return doLinuxShellRemoteWithMachineId(machineId, scriptList, "xc");
    }

    public static boolean doLinuxShellRemoteWithMachineId(String machineId, List<String> scriptList,String mark){
        // getMachineInfoById must return a machine for this id; the batch then checks connectivity
        // once and runs each script.
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        return doLinuxShellBatch(ip, scriptList,mark);
    }

    public static String doLinuxShellRemoteWithMachineId_Root(String machineId, String script,String mark){
        String result = "";
        // The master check is made by machine id here, and doLinuxShellRemote_Root checks again by
        // IP.
        if (isMasterMonitor(machineId)) {
            result = doLinuxShellLocal_Root(script, mark);
        } else {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            result = doLinuxShellRemote_Root(ip, script, mark);
        }
        return result;
    }

    public static String doLinuxShellRemoteWithMachineId_Root(String machineId, String script) {
        return doLinuxShellRemoteWithMachineId_Root(machineId, script, "xc");
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String script,String mark){
        String result = "";
        if (isMasterMonitor(machineId)) {
            result = doLinuxShellLocal(script, mark);
        } else {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            result = doLinuxShellRemote(ip, script, mark);
        }
        return result;
    }

    public static void killProcessByPath(String machineId,String path){
        // The absolute path is matched as a substring of each `ps -ef` line, so any process whose
        // command line contains it is killed. `\\$2` in Java becomes `\$2` in the shell, which
        // passes `$2` (the PID column) to awk unexpanded.
        path = new File(path).getAbsolutePath();
        String script = "ps -ef | grep " + shellQuote(path) + " |grep -v grep |awk \"{print \\$2}\" | xargs kill -9";
        // Both branches run as root; the kill needs it for processes started by another user.
        if(isMasterMonitor(machineId)){
            doLinuxShellLocal_Root(script);
        }else {
            doLinuxShellRemoteWithMachineId_Root(machineId,script);
        }
    }

    /**
     * Success means exit status 0; the output is ignored.
     */
    public static boolean doLinuxShellRemote_TorF(String ip, String script){

        // 如果ip为本机ip，则直接本地执行
        if (isMasterMonitor_ByIp(ip)) {
            return doLinuxShell(script,"xc").isSuccess();
        }
        return  doLinuxShellByJava(ip,script).isSuccess();
    }

    public static boolean doLinuxShellBatch(String ip, List<String> scriptList){
        return doLinuxShellBatch(ip, scriptList, "xc");
    }
    /**
     * Connectivity is tested once with an echo, then every script runs in order. Per-script
     * results are not checked, so true means only that the host answered the probe.
     */
    public static boolean doLinuxShellBatch(String ip, List<String> scriptList,String mark){
        boolean b = checkConn(ip);
        if (!b){
            LogUtil.writeLog(mark,"","检查连接与"+ip+"不通过");
            return false;
        }
        for (String script : scriptList) {
            doLinuxShellRemote(ip, script,mark);
        }
        return true;
    }
    
    public static boolean doLinuxShellBatchWithMachineId_Root(String machineId,List<String>scriptList,String mark){
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        return doLinuxShellBatch_Root(ip,scriptList,mark);
    }

    /**
     * Root counterpart of doLinuxShellBatch, with the same single echo probe and ignored
     * per-script results.
     */
    public static boolean doLinuxShellBatch_Root(String ip, List<String> scriptList,String mark){
        boolean b = checkConn(ip);
        if (!b){
            LogUtil.writeLog(mark,"","检查连接与"+ip+"不通过");
            return false;
        }
        for (String script : scriptList) {
            doLinuxShellRemote_Root(ip, script,mark);
        }
        return true;
    }

    public static boolean checkConn(String ip){
        // Success means the echo exited with 0, which needs a working session (or local execution
        // on the master node).
        return doLinuxShellRemote_TorF(ip, "echo xxx");
    }

    /**
     * Tests the first hosts-file line for the IP with a throwaway session, leaving caches
     * untouched. Integer.parseInt throws NumberFormatException when the port value is empty or not
     * a number.
     */
    public static CreateServerService.AnsibleRs checkConnConfigOnly(String ip){
        String hostsFileName=String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(),File.separator, CreateServerService.CONNECTION_HOSTS);
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for(String content:contents) {
            String[] s = CreateServerService.splitHostsLine(content);
            if (org.apache.commons.lang3.StringUtils.equals(ip,s[0].trim())){
                String user=org.apache.commons.lang3.StringUtils.substringAfter(s[2],"=");
                String port=org.apache.commons.lang3.StringUtils.substringAfter(s[3],"=");
                String pass=org.apache.commons.lang3.StringUtils.substringAfter(s[4],"=");
                return checkAccountInfo(ip, user, Integer.parseInt(port),pass);
            }
        }
        return CreateServerService.AnsibleRs.failed("未读取到服务器连接信息");
    }

    public static boolean checkConnConfig(String ip){
        // When the IP has no hosts-file line the returned map is empty, and Integer.valueOf(null)
        // below throws NumberFormatException.
        HashMap<String,String> serverInfo = getServerInfo(ip);
        if (serverInfo == null) {
            return false;
        }
        String user = serverInfo.get("user");
        Integer port = Integer.valueOf(serverInfo.get("port"));
        String pass = serverInfo.get("pass");
        // A successful login stays cached, unlike checkConnConfigOnly.
        return loginOneAccount(ip, user, port, pass);
    }

    /**
     * Runs through doLinuxShell, which uses the local machine's IP. Execution is in-process only
     * when that IP is the master node; otherwise it is over SSH.
     */
    public static String doLinuxShellLocal(String script,String mark) {
        String result = doLinuxShell(script,mark).getResult();
        return result;
    }

    public static String doLinuxShellLocal_Root(String script) {
        String result = doLinuxShell_Root(script, "xc").getResult();
        return result;
    }

    public static String doLinuxShellLocal_Root(String script,String mark) {
        String result = doLinuxShell_Root(script, mark).getResult();
        return result;
    }

    public static String doLinuxShellLocal(String script) {
        return doLinuxShell(script, "xc").getResult();
    }

    /**
     * Performs a real login; on success the session and credentials replace nothing but are added
     * to the caches, so this check has that side effect.
     */
    public static boolean checkUserAndPwd(String ip,int port,String user,String pwd){
        return loginOneAccount(ip,user,port,pwd);
    }
    public static boolean checkUserAndPwd(String ip,String user,Integer port,String pwd){
        return loginOneAccount(ip,user,port,pwd);
    }

    public static boolean isRemoteFileExist(String ip,String filePath){
        // On the master node the local file system is checked directly.
        if (isMasterMonitor_ByIp(ip)){
            return new File(filePath).exists();
        }
        // getSession is outside the try, so a missing hosts-file entry throws BaseException
        // instead of falling back to the agent.
        Session session = getSession(ip);
        ChannelSftp sftpChannel = null;
        try {
            sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
            // stat throws SftpException for a missing path. The catch then logs it and continues
            // to the agent check, so a missing file costs an extra RemoteFileUtil call.
            SftpATTRS attrs = sftpChannel.stat(filePath);
            if (attrs!=null){
                return true;
            }else {
                return false;
            }
        }catch (Exception e){
            LogUtil.writeLog("fileExist","",ip+"--->"+ XcUtils.getExceptionString(e));
        } finally {
            if (sftpChannel != null) {
                sftpChannel.disconnect();
            }
        }
        // Fallback for any SFTP failure; its own failure yields false.
        try {
            LogUtil.writeLog("fileExist","","调用代理判定");
            return RemoteFileUtil.exists(filePath, ip);
        }catch (Exception e){
            LogUtil.writeLog("fileExist","","调用代理判定报错"+ XcUtils.getExceptionString(e));
        }
        return false;
    }

    public static boolean withPermission(String ip,String path){
        String quotedPath = shellQuote(path);
        // `[ -r p -a -w p -a -x p ]` prints 1 only when the connection user has all three
        // permissions, 0 otherwise. Nothing is run as root, so the answer reflects that user.
        XcShellResult xcShellResult = doLinuxShellRemote2(ip, "[ -r " + quotedPath + " -a -w " + quotedPath + " -a -x " + quotedPath + " ] && echo \"1\" || echo \"0\"","withPermission");
        if (xcShellResult.isSuccess()) {
            if (xcShellResult.getResult() != null) {
                // Any output line equal to "1" counts, which tolerates extra lines such as login
                // banners around the answer.
                return Arrays.stream(xcShellResult.getResult().split("\n")).anyMatch(line -> {
                    return line.trim().equals("1") ? true : false;
                });

            }
        }
        return false;
    }

    public static XcShellResult doLinuxShellByJava(String ip,String script){
        return doLinuxShellByJava(ip,script,"xc");
    }
    /**
     * Logs in again to every hosts-file entry whose IP is a known machine. Individual login
     * failures are ignored and the result is always true. A non-numeric port throws
     * NumberFormatException and stops the remaining logins.
     */
    public static boolean reFreshAllSession() {
        List<HashMap<String,String>> serverInfoList = getServerInfo();
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        Set<String> ips = machineInfos.stream().map(m -> m.getIp()).collect(Collectors.toSet());
        for (HashMap<String, String> servrInfo : serverInfoList) {
            String ip = servrInfo.get("ip");
            if (!ips.contains(ip)){
                continue;
            }
            String user = servrInfo.get("user");
            Integer port = Integer.valueOf(servrInfo.get("port"));
            String pass = servrInfo.get("pass");
            loginOneAccount(ip, user, port, pass);
        }
        return true;
    }
    /**
     * The port is parsed for every line before the IP is compared, so a malformed port on an
     * earlier line throws even when the wanted IP appears later. The first matching line decides
     * the result.
     */
    public static boolean reFreshSession(String ip) {
        List<HashMap<String,String>> serverInfoList = getServerInfo();
        for (HashMap<String, String> servrInfo : serverInfoList) {
            String ip1 = servrInfo.get("ip");
            String user = servrInfo.get("user");
            Integer port = Integer.valueOf(servrInfo.get("port"));
            String pass = servrInfo.get("pass");
            if (org.apache.commons.lang3.StringUtils.equals(ip1,ip)) {
                return loginOneAccount(ip,user,port,pass);
            }
        }
        return false;
    }


    public static XcShellResult doLinuxShellByJava_Root(String ip,String script,String mark){
        return doLinuxShellByJava(ip,script,mark,true);
    }

    public static XcShellResult doLinuxShellByJava_Root(String ip,String script){
        return doLinuxShellByJava(ip,script,"xc",true);
    }
    public static XcShellResult doLinuxShellByJava(String ip,String script,String mark){
        return doLinuxShellByJava(ip,script,mark,false);
    }

    /**
     * The order of rewrites matters. The JDK and environment prefixes come first, then the sudo
     * wrapper quotes the whole result, so the prefixes run inside the root shell. The master-node
     * check comes after the wrapping, so local execution gets the same rewrites.
     */
    private static XcShellResult doLinuxShellByJava(String ip,String script,String mark,boolean withRoot){
        // For `java ... -jar` commands with a configured JDK, every "-jar" gains the encoding flag
        // and the JDK is put first on PATH; "java -jar a.jar" becomes "export
        // JAVA_HOME=<jdk>;export PATH=.:$JAVA_HOME/bin:$PATH;java -jar -Dfile.encoding=utf-8
        // a.jar".
        if (script.contains("java ") && script.contains("-jar")  && StringUtils.isNotEmpty(PlatformConfigHelper.jdkPath)) {
            script = script.replace("-jar", "-jar -Dfile.encoding=utf-8 ");
            script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
        }
        // 支持BES9.5.5
        if (PlatformConfigHelper.isServicesBes955()) {
            // Clears these variables for the remote command when
            // PlatformConfigHelper.isServicesBes955() is true.
            script = "unset BES_BASE;unset BES_ROOT;unset JAVA_OPTS;unset LD_LIBRARY_PATH;" + script;
        }
        // Outside the try: for a remote IP this can log in or throw BaseException before any
        // channel is opened.
        String whoAmI = whoAmI(ip);
        // With pass "p" and script "ls" the command becomes "echo 'p'|sudo -S -i 2> /dev/null;sudo
        // bash -c 'ls'". The first sudo reads the password from stdin, and the second relies on
        // sudo's cached credentials to run the quoted script as root.
        if (!org.apache.commons.lang3.StringUtils.equals(whoAmI,"root") && withRoot && PlatformConfigHelper.withsudo){
            HashMap<String, String> machineInfo = hostCache.get(ip);
            if (machineInfo==null){
                // Stores the hosts-file lookup even when it is incomplete, bypassing the
                // completeness rule that getServerInfo applies to its own caching.
                machineInfo = getServerInfo(ip);
                hostCache.put(ip,machineInfo);
            }
            String pass = machineInfo.get("pass");
            script = "echo "+shellQuote(pass)+"|sudo -S -i 2> /dev/null;sudo bash -c "+shellQuote(script);
        }
        if (isMasterMonitor_ByIp(ip)){
            return doLinuxShell_java(script,mark);
        }
        Session session = getSession(ip);
        // The command as rewritten above, handed unchanged to the retry path.
        String originalScript = script;
        Channel channel=null;
        StringBuilder resultBuilder = new StringBuilder();
        XcShellResult xcShellResult = new XcShellResult();
        try {
            channel = session.openChannel("exec");
            ChannelExec exec=(ChannelExec)channel;
            // The streams are obtained before connect so that output produced right after the
            // command starts is captured.
            InputStream in=exec.getInputStream();
            InputStream err = exec.getErrStream();
            exec.setCommand(script);
            exec.connect();
            byte[] tmp=new byte[1024];
            try {
                // Polls both streams without blocking, appending stdout and then stderr chunks to
                // one builder, so their relative order is only approximate. The loop ends once the
                // channel is closed and both streams are drained, which means it spins while the
                // command runs.
                while (true) {
// 读取标准输出流
                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        if (i < 0) break;
                        resultBuilder.append(new String(tmp, 0, i));
                    }
// 读取标准错误流
                    while (err.available() > 0) {
                        int i = err.read(tmp, 0, 1024);
                        if (i < 0) break;
                        resultBuilder.append(new String(tmp, 0, i));
                    }
                    if (exec.isClosed() && in.available() == 0 && err.available() == 0) {
                        break;
                    }
                }
            }finally {
                try{
                    channel.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            xcShellResult.setResult(resultBuilder.toString());
            // getExitStatus is read after the channel has closed, so it holds the command's
            // status; only 0 counts as success.
            xcShellResult.setSuccess(exec.getExitStatus()==0);
            if (isMasterMonitor_ByIp(ip)){
                LogUtil.writeLogForIp(mark,ip,ip+"执行本地命令："+script+" 执行结果："+((exec.getExitStatus()==0)?"成功":"失败")+resultBuilder.toString());
            }else {
                LogUtil.writeLogForIp(mark,ip,ip+"开始执行远端命令："+script+" 执行结果："+((exec.getExitStatus()==0)?"成功":"失败")+resultBuilder.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            xcShellResult.setResult("api执行异常:"+ XcUtils.getExceptionString(e));
            xcShellResult.setSuccess(false);
            // A JSchException usually means the cached session is unusable. The session is rebuilt
            // from the hosts file and the command is retried once, and the retry's result replaces
            // this call's logging and return value.
            if (e instanceof JSchException){
                LogUtil.writeLog(LOG_MODULE,"",String.format("当前保存[ %s ]session失效[ %s ],尝试重新连接...",ip,XcUtils.getExceptionString(e)));
                reFreshSession(ip);
                return doLinuxShellByJavaReTry(ip, originalScript, mark, withRoot);
            }
        }finally {
            try{
                channel.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
// 显示shell执行结果
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(mark)) {
            showShellResult(script, xcShellResult.getResult(), mark);
        }

        if (!xcShellResult.isSuccess()){
            LogUtil.writeLog("fail/"+mark,"",ip+":---->( "+script+" )-->"+xcShellResult.getResult());
        }
        return xcShellResult;
    }

    /**
     * Single retry after a session refresh. It differs from the first attempt: the JAVA_HOME
     * prefix is added without checking jdkPath and without the encoding flag, and the sudo
     * decision uses the cached user instead of whoAmI. A second JSchException refreshes the
     * session again but does not retry, so there is at most one extra attempt.
     */
    private static XcShellResult doLinuxShellByJavaReTry(String ip, String script, String mark, boolean withRoot) {
        // Outside the try, so a failed refresh surfaces here as getSession's BaseException.
        Session session = getSession(ip);
        HashMap<String, String> machineInfo = hostCache.get(ip);

        if (script.contains("java ") && script.contains("-jar")) {
            script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
        }

        String user = machineInfo != null ? machineInfo.get("user") : null;
        String pass = machineInfo != null ? machineInfo.get("pass") : null;
        // Without cached credentials the sudo wrapper is skipped and the command runs as the
        // connection user.
        if (machineInfo != null && !org.apache.commons.lang3.StringUtils.equals(user, "root") && withRoot && PlatformConfigHelper.withsudo) {

            script = "echo " + shellQuote(pass) + "|sudo -S -i 2> /dev/null;sudo bash -c " + shellQuote(script);
        }
        if (isMasterMonitor_ByIp(ip)) {
            LogUtil.writeLog(mark, "", ip + "执行本地命令：" + script);
        } else {
            LogUtil.writeLog(mark, "", ip + "开始执行远端命令：" + script);
        }
        Channel channel = null;
        StringBuilder resultBuilder = new StringBuilder();
        XcShellResult xcShellResult = new XcShellResult();
        try {
            channel = session.openChannel("exec");
            ChannelExec exec = (ChannelExec) channel;
            InputStream in = exec.getInputStream();
            InputStream err = exec.getErrStream();
            exec.setCommand(script);
            exec.connect();
            byte[] tmp = new byte[1024];
            try {
                while (true) {
// 读取标准输出流
                    while (in.available() > 0) {
                        int i = in.read(tmp, 0, 1024);
                        if (i < 0) break;
                        resultBuilder.append(new String(tmp, 0, i));
                    }
// 读取标准错误流
                    while (err.available() > 0) {
                        int i = err.read(tmp, 0, 1024);
                        if (i < 0) break;
                        resultBuilder.append(new String(tmp, 0, i));
                    }
                    if (exec.isClosed() && in.available() == 0 && err.available() == 0) {
                        break;
                    }
                }
            } finally {
                try {
                    channel.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            xcShellResult.setResult(resultBuilder.toString());
            xcShellResult.setSuccess(exec.getExitStatus() == 0);
        } catch (Exception e) {
            e.printStackTrace();
            xcShellResult.setResult("api执行异常:" + XcUtils.getExceptionString(e));
            xcShellResult.setSuccess(false);
            if (e instanceof JSchException) {
                LogUtil.writeLog(LOG_MODULE, "", String.format("当前保存[ %s ]session失效[ %s ],尝试重新连接...", ip, XcUtils.getExceptionString(e)));
                reFreshSession(ip);
            }
        } finally {
            try {
                channel.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
// 显示shell执行结果
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(mark)) {
            showShellResult(script, xcShellResult.getResult(), mark);
        }
        if (!xcShellResult.isSuccess()) {
            LogUtil.writeLog("fail/" + mark, "", ip + ":---->( " + script + " )-->" + xcShellResult.getResult());
        }
        return xcShellResult;
    }
    /**
     * Looks up by the raw IP string, logs in from the hosts file on a miss, and throws
     * BaseException (code 500) when no session results. Whether a cached session is still
     * connected is not checked here.
     */
    private static Session getSession(String ip){
        Session session = sessions.get(ip);
        if (session==null) {
            reFreshSession(ip);
            session = sessions.get(ip);
        }
        if (session==null){
            throw new BaseException(500,String.format("资源中心未添加%s节点信息，此报错影响安装、升级、监控等，请立即处理！",ip));
        }
        return session;
    }
    public static void showShellResult(String script,String result,String mark) {

        // For archive, unzip and build commands, whose output can be long, only the last 1000
        // characters are logged; a 5000-character result logs substring(4000).
        if (script.contains("tar -") || script.contains("unzip") || script.contains("configure ") || script.contains("make install") || script.contains("zip -r ")) {
            LogUtil.writeLog(mark, "", script + "执行结果(截取后1000字符)：" + (result.length() > 1000 ? result.substring(result.length() - 1000) : result));
        } else {
            LogUtil.writeLog(mark, "", script + "执行结果：" + result);
        }
    }

    public static Long getFileSize(String ip, String filePath){
        // Remote size comes from lstat, so for a symbolic link it is the link's own size. Any SFTP
        // failure is printed and reported as 0L.
        if (!isMasterMonitor_ByIp(ip)) {
            Session session = getSession(ip);
            ChannelSftp channelSftp = null;
            try {

                channelSftp = (ChannelSftp) session.openChannel("sftp");
                channelSftp.connect();
                long fileSize = channelSftp.lstat(filePath).getSize();
                return fileSize;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                channelSftp.disconnect();
            }
            return 0L;
        }else {
            // Locally File.length() also returns 0 for a missing file, so 0 is ambiguous between
            // empty and absent.
            return new File(filePath).length();
        }
    }
    public static boolean isRoot(String ip){
        // On the master node the JVM user decides. For other hosts only the configured login user
        // is compared, without running a command; a missing hosts-file entry gives a null user and
        // false.
        if (isMasterMonitor_ByIp(ip)) {
            return org.apache.commons.lang3.StringUtils.equals(whoAmI(ip), "root") ;
        }
        HashMap<String,String>userInfo=getServerInfo(ip);
        String user=userInfo.get("user");
        return org.apache.commons.lang3.StringUtils.equals(user,"root");
    }

    public static void chownDir(String ip, String dir, String user, String group) {
        // Nothing is changed when the connection user is root; otherwise chown -R runs through the
        // root path.
        if (isRoot(ip)) {
            return;
        }
        doLinuxShellRemote_Root(ip, "chown -R " + shellQuote(user + ":" + group) + " " + shellQuote(dir));
    }

    public static void chownDir(String ip, String dir) {
        if (isRoot(ip)){
            return;
        }
        String user = whoAmI(ip);
        // The group name is the primary group printed by `id -gn`, trimmed of the trailing newline
        // before it is combined as user:group.
        String groups = doLinuxShellRemote_Root(ip, "id -gn   "+shellQuote(user)).trim();
        doLinuxShellRemote_Root(ip, "chown -R " + shellQuote(user + ":" + groups) + " " + shellQuote(dir));

    }


    private static XcShellResult sendFile(String ip, String source, String dest){
        return sendFile(ip, source, dest, "xcSendFile");
    }

    /**
     * Results start as success with empty text, so callers that use only the text get "" when the
     * send succeeds.
     */
    public static XcShellResult sendFile(String ip, String source, String dest, String mark) {
        XcShellResult result = new XcShellResult();
        result.setSuccess(true);
        result.setResult("");
        if (!new File(source).exists()) {
            result.setSuccess(false);
            result.setResult(source+"不存在");
        } else if (isMasterMonitor_ByIp(ip)) {

            try {
                // On the master node a file is copied by XcUtils.copyFile after dest has been
                // created as a directory.
                if (new File(source).isFile()) {
                    new File(dest).mkdirs();
                    XcUtils.copyFile(source,dest);
                }else {
                    String sourceDirName = Paths.get(source).getFileName().toString();
                    String destDirName = Paths.get(dest).getFileName().toString();
                    // For directories, matching last path segments copy into dest's parent, so the
                    // directory lands on dest itself instead of a nested dest/name.
                    if (!org.apache.commons.lang3.StringUtils.equals(sourceDirName, destDirName)) {
                        XcUtils.copyFile(source,dest);
                    } else {
                        // 源目录名与目标目录名相同时，复制到目标目录的上级目录
                        XcUtils.copyFile(source,Paths.get(dest).getParent().toString());

                    }

                }
            } catch (Exception e) {
                result.setSuccess(false);
                result.setResult("拷贝异常"+XcUtils.getExceptionString(e));
            }
        } else {
            Session session = getSession(ip);
            // The SFTP channel opened by hutool's JschUtil with a 5000 ms connect timeout is
            // closed in finally after each call.
            ChannelSftp ftp = JschUtil.openSftp(session, 5000);
            try {
                // 如果要发送的源目录本身是文件，则只发送文件
                if (new File(source).isFile()) {
                    // mkdir runs as the connection user. ftp.put into an existing directory stores
                    // the file under its own name there.
                    doLinuxShellRemote(ip, "mkdir -p " + shellQuote(dest));
                    ftp.put(source, dest);
                } else {
                    String sourceDirName = Paths.get(source).getFileName().toString();
                    String destDirName = Paths.get(dest).getFileName().toString();
                    // Source /a/conf with dest /opt/app uploads into /opt/app/conf. With dest
                    // /opt/conf the names match, and the contents go into /opt/conf instead of
                    // /opt/conf/conf.
                    if (!org.apache.commons.lang3.StringUtils.equals(sourceDirName, destDirName)) {
                        // 源目录名与目标目录名不同时，在目标目录下创建与源目录同名的文件夹
                        doLinuxShellRemote(ip, "mkdir -p " + shellQuote(dest + "/" + sourceDirName));
                        uploadDir(ftp, source, dest + "/" + sourceDirName);
                    } else {
                        // 源目录名与目标目录名相同时，不再新建同名目录，直接上传到目标目录
                        doLinuxShellRemote(ip, "mkdir -p " + shellQuote(dest));
                        uploadDir(ftp, source, dest);
                    }

                }
            }catch (SftpException e){
                result.setSuccess(false);
                result.setResult("发送异常"+XcUtils.getExceptionString(e));
            }finally {
                ftp.disconnect();
            }
        }
        LogUtil.writeLog(mark, "", String.format("%s发送到%s结果：%s",source,dest,result));
        if (!result.isSuccess()){
            LogUtil.writeLog("failSendFile-"+mark,"",ip+":"+source+"---->"+dest+"--->"+result.getResult());
        }
        return result;
    }

    /**
     * Depth-first upload of a local tree. A failed mkdir is tolerated when the remote path already
     * exists as a directory and rethrown otherwise. Files are put with JSch's default overwrite
     * mode.
     */
    private static void uploadDir(ChannelSftp sftp, String localDirPath, String remoteDirPath) throws SftpException {
        File localDir = new File(localDirPath);
        String[] files = localDir.list();
        for (String file : files) {
            String localFilePath = localDirPath + "/" + file;
            if (new File(localFilePath).isDirectory()) {
                try {
                    sftp.mkdir(remoteDirPath + "/" + file);
                } catch (SftpException e) {
                    if (!sftp.stat(remoteDirPath + "/" + file).isDir()) {
                        throw e;
                    }
                }
                uploadDir(sftp, localFilePath, remoteDirPath + "/" + file);
            } else {
                sftp.put(localFilePath, remoteDirPath + "/" + file);
            }
        }
    }

    public static String sendFileRemoteWithMachineId(String machineId, String sourcePath, String targetPath) {
        // The machine id must resolve to a machine; the returned text is "" on success and the
        // error text otherwise.
        String ip = MachineInfoManager.getInstance().getMachineInfoById( machineId).getIp();
        return sendFile(ip, sourcePath, targetPath, "xcSendFile").getResult();
    }

    public static String sendFileToRemoteRootDir(String ip, String sourcePath, String targetPath){
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String monitorDir = machineInfoById.getMonitorDir();
        // Files are first staged under <monitorDir>/root/ as the connection user. The root shell
        // then copies them to a target the connection user may not be able to write.
        String rootFile=monitorDir+"/root/";
        mkdir(ip,rootFile);
        sendFileRemote(ip,sourcePath,rootFile,"xcSendFile");
        String name = new File(sourcePath).getName();

        // `yes|` answers any overwrite prompts from cp. With source /tmp/x.jar and monitorDir
        // /opt/m this copies '/opt/m/root/x.jar' to the target.
        return doLinuxShellRemote_Root(ip,"yes|cp -r "+shellQuote(rootFile+name)+" "+shellQuote(targetPath));

    }
    public static XcShellResult mkdir(String ip,String path){
        // Runs as the connection user; mkdir_Root is the variant that goes through sudo.
        XcShellResult result = doLinuxShellRemote2(ip,"mkdir -p "+shellQuote(path));
        return result;
    }
    public static XcShellResult mkdir_Root(String ip,String path){

        XcShellResult result = doLinuxShellByJava_Root(ip,"mkdir -p "+shellQuote(path));
        return result;
    }
    public static String sendFileRemote(String ip, String sourcePath, String targetPath) {

        return sendFileRemote(ip, sourcePath, targetPath, "xcSendFile");
    }
    /**
     * Sends each file in order and joins the result texts with List.toString; two successful sends
     * give "[, ]".
     */
    public static String sendFileRemote(String ip, List<String> files, String targetPath) {
        ArrayList<String> result = new ArrayList<>();
        for (String file : files) {
            String xc = sendFileRemote(ip, file, targetPath, "xcSendFile");
            result.add(xc);
        }
        return result.toString();
    }
    public static String sendFileRemote(String ip, String sourcePath, String targetPath, String mark) {
        XcShellResult result = sendFileRemoteWithResult(ip, sourcePath, targetPath, mark);
        return result.getResult();
    }

    public static XcShellResult sendFileRemoteWithResult(String ip, String sourcePath, String targetPath){

       return sendFileRemoteWithResult(ip, sourcePath, targetPath, "xc");
    }

    /**
     * The result stays successful unless some send fails, and then holds the last failure's text.
     * The remaining files are still sent after a failure.
     */
    public static XcShellResult sendFileRemoteWithResult(String ip, String sourcePath, String targetPath, String mark){
        LogUtil.writeLog(mark, "", sourcePath+"发送文件到"+ip+"的"+targetPath);
        XcShellResult result = new XcShellResult();
        result.setResult("");
        result.setSuccess(true);
        File[] files;
        if(sourcePath.endsWith("*")){
            sourcePath=sourcePath.substring(0,sourcePath.lastIndexOf("*"));
            files = new File(sourcePath).listFiles();
        }else {
            files=new File[]{new File(sourcePath)};
        }
        if (isMasterMonitor_ByIp(ip)) {
            LogUtil.writeLog(mark, "", "开始发送本地文件");
            try {
                new File(targetPath).mkdirs();
                for (File file : files) {
                    // hutool copies each item into targetPath, overwriting existing files.
                    cn.hutool.core.io.FileUtil.copy(file, new File(targetPath), true);
                }
            }catch (Exception e){
                LogUtil.writeLog(mark, "", sourcePath+"发送文件到"+ip+"的"+sourcePath+"失败"+e.getMessage());
                result.setResult(e.getMessage());
                result.setSuccess(false);
            }
            LogUtil.writeLog(mark, "", "发送文件结果"+result);
        } else {
            LogUtil.writeLog(mark, "", "开始远程发送文件");
            // 先创建远程目录
            doLinuxShellRemote(ip, "mkdir -p " + shellQuote(targetPath), mark);
            // 再逐个发送文件
            try {
                for (File file : files) {
                    XcShellResult sendResult = sendFile(ip, file.getAbsolutePath(), targetPath, mark);
                    if (!sendResult.isSuccess()) {
                        result.setResult(sendResult.getResult());
                        result.setSuccess(false);
                    }
                }

            }catch (Exception e){
                LogUtil.writeLog(mark, "", sourcePath+"发送文件到"+ip+"的"+targetPath+"失败"+e.getMessage());
                result.setResult(e.getMessage());
                result.setSuccess(false);
            }
            LogUtil.writeLog(mark, "", ip+"远程发送文件结果"+result);
        }
        return result;
    }

    public static XcShellResult getFileFromRemote(String ip, String remotePath, String targetPath) {
        return getFileFromRemote(ip, remotePath, targetPath, "xcGetFile",true);
    }

    public static XcShellResult getFileFromRemote(String ip, String remotePath, String targetPath,Boolean override) {
        return getFileFromRemote(ip, remotePath, targetPath, "xcGetFile",override);
    }

    public static XcShellResult getFileFromRemoteDir(String ip, String remotePath, String targetPath) {
        return getFileFromRemoteDir(ip, remotePath, targetPath, "xcGetFile",true);
    }
    /**
     * Copies a whole remote directory tree into targetPath. On the master node this is a local
     * hutool copy honouring override; remote downloads always overwrite.
     */
    public static XcShellResult getFileFromRemoteDir(String ip, String remotePath, String targetPath, String mark, Boolean override) {

        LogUtil.writeLog(mark, "", String.format("开始从%s下载文件%s到%s",ip,remotePath,targetPath));
        XcShellResult result = new XcShellResult();
        result.setResult("");
        result.setSuccess(true);
        if (isMasterMonitor_ByIp(ip)) {
            try {
                new File(targetPath).mkdirs();
                cn.hutool.core.io.FileUtil.copy(new File(remotePath), new File(targetPath), override);
            }catch (Exception e){
                e.printStackTrace();
                result.setSuccess(false);
                result.setResult(XcUtils.getExceptionString(e));
            }
        } else {
            Session session = getSession(ip);
            ChannelSftp ftp = JschUtil.openSftp(session,5000);
            // The local target is created before downloading, so even a failed download leaves an
            // empty directory.
            new File(targetPath).mkdirs();

            try {
                copyDirectoryRecursively(ftp, remotePath, targetPath);
            }catch (Exception e){
                result.setSuccess(false);
                result.setResult(XcUtils.getExceptionString(e));
            }finally {
                if (ftp!=null) {
                    ftp.disconnect();
                }
            }

        }
        LogUtil.writeLog(mark, "", String.format("从%s下载文件%s到%s结果%s",ip,remotePath,targetPath,result));
        return result;
    }

    /**
     * Single-file download. ftp.get into an existing local directory stores the file under its
     * remote name. override affects only the master-node copy.
     */
    public static XcShellResult getFileFromRemote(String ip, String remotePath, String targetPath, String mark, Boolean override) {

        LogUtil.writeLog(mark, "", String.format("开始从%s下载文件%s到%s",ip,remotePath,targetPath));
        XcShellResult result = new XcShellResult();
        result.setResult("");
        result.setSuccess(true);
        if (isMasterMonitor_ByIp(ip)) {
            try {
                new File(targetPath).mkdirs();
                cn.hutool.core.io.FileUtil.copy(new File(remotePath), new File(targetPath), override);
            }catch (Exception e){
                e.printStackTrace();
                result.setSuccess(false);
                result.setResult(XcUtils.getExceptionString(e));
            }
        } else {
            Session session = getSession(ip);
            ChannelSftp ftp = JschUtil.openSftp(session,5000);
            new File(targetPath).mkdirs();

            try {
                ftp.get(remotePath,targetPath);
            }catch (Exception e){
                result.setSuccess(false);
                result.setResult(XcUtils.getExceptionString(e));
            }finally {
                if (ftp!=null) {
                    ftp.disconnect();
                }
            }

        }
        LogUtil.writeLog(mark, "", String.format("从%s下载文件%s到%s结果%s",ip,remotePath,targetPath,result));
        return result;
    }
    /**
     * cd first, so a remote path that is missing or not a directory fails with SftpException
     * before anything is downloaded. Subdirectories are handled depth-first with paths built from
     * the listed names.
     */
    private static void copyDirectoryRecursively(ChannelSftp sftpChannel, String remoteDir, String localDir) throws Exception {
        File localFileOrDir = new File(localDir);
        if (!localFileOrDir.exists()) {
            localFileOrDir.mkdirs();
        }

        // 切换远程目录
        sftpChannel.cd(remoteDir);

        // 获取远程目录下的文件和目录列表
        Vector<ChannelSftp.LsEntry> entries = sftpChannel.ls(remoteDir);

        // 遍历远程目录下的所有文件和子目录
        for (ChannelSftp.LsEntry entry : entries) {
            String entryName = entry.getFilename();

            // 排除当前目录和父目录条目
            if (!entryName.equals(".") && !entryName.equals("..")) {
                if (entry.getAttrs().isDir()) {
                    // 递归处理子目录
                    String newRemoteDir = remoteDir + "/" + entryName;
                    String newLocalDir = localDir + File.separator + entryName;


                    copyDirectoryRecursively(sftpChannel, newRemoteDir, newLocalDir);
                } else {
                    // 下载文件
                    sftpChannel.get(remoteDir + "/" + entryName, new File(localDir,entryName).getAbsolutePath());
                }
            }
        }


    }

    public static XcShellResult doLinuxShell(String cmd){
        return doLinuxShell(cmd,"xc");
    }

    /**
     * Despite the name this runs whatever doLinuxShellByJava decides for the local machine's IP:
     * in-process when that IP is the master node, otherwise over SSH.
     */
    public static XcShellResult doLinuxShell(String cmd,String mark) {
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        String ip = localMachine.getIp();
        return doLinuxShellByJava(ip, cmd, mark);

    }

    /**
     * Root variant for the local machine with mark "xc"; the sudo wrapper applies unless the JVM
     * user is root.
     */
    public static XcShellResult doLinuxShell_Root(String cmd){
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        String ip = localMachine.getIp();
        return doLinuxShellByJava_Root(ip, cmd,"xc");
    }

    public static XcShellResult doLinuxShell_Root(String cmd,String mark) {
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        String ip = localMachine.getIp();
        return doLinuxShellByJava_Root(ip, cmd, mark);
    }

    /**
     * Runs the command in-process through /bin/sh -c, so pipes, ";" and redirections work. The
     * output is stdout followed by stderr, not interleaved.
     */
    private static XcShellResult doLinuxShell_java(String cmd,String mark) {

        LogUtil.writeLog(mark,"",String.format("开始java方式执行本地命令：%s", cmd));
        XcShellResult xcShellResult = new XcShellResult();
// 加入jdk绝对路径
        cmd = XcUtils.transToJdkAbsolutePath(cmd);

        Runtime run = Runtime.getRuntime(); //返回与当前 Java 应用程序相关的运行时对象
        Process process = null; //将要执行的程序，放到JVM进程中
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        String sp = System.getProperty("line.separator");

        try {
            //防止指定多条命令的时候执行不成功
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);

            //获取正确执行结果的流
            succ = process.getInputStream();
            //获取执行错误结果的流
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            //获取执行错误结果字节流转字符流,放到字符缓冲流里面
            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            StringBuffer failBuffer = failResult;
            // stderr is drained on its own thread while this thread reads stdout, so a process
            // filling one pipe cannot block while the other is waited on.
            Thread failReader = new Thread(() -> {
                try {
                    String failLine;
                    while ((failLine = failBufferedReader.readLine()) != null) {
                        failBuffer.append(failLine).append(sp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            failReader.start();
            //获取正确结果的字节流转字符流,放到字符缓冲流里面
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append(sp);
            }

            try {
                // Joining the reader first makes failResult complete before it is read below.
                // Success is set only for exit code 0; an interrupt leaves it unset.
                failReader.join();
                int i = process.waitFor();
                xcShellResult.setSuccess(i == 0);
            } catch (InterruptedException e) {
                LogUtil.writeLog(mark,"","命令执行异常:"+cmd+XcUtils.getExceptionString(e));
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                succ.close();
                fail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //销毁
            process.destroy();
        }
        String result = "";
        if (succResult != null) {
            result += succResult.toString();
        }
        if (failResult != null) {
            result += failResult.toString();
        }

        //去掉结尾的换行
        if (result.endsWith(sp)) {
            result = result.substring(0, result.lastIndexOf(sp));
        }
        // 命令执行失败 记录日志
        if (!xcShellResult.isSuccess()){
            LogUtil.writeLog("fail/"+mark,"","local:---->( "+cmd+" )-->"+xcShellResult.getResult());
        }
        // Strips this fixed login-banner sentence from the output before it is logged and
        // returned.
        result= result.replace("Authorized users only. All activities may be monitored and reported.","");
        // 显示shell执行结果
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(mark)) {
            showShellResult(cmd, result, mark);
        }
        xcShellResult.setResult(result);
        return xcShellResult;
    }

    public static Boolean updateConnectionHost(UpdateConnectionReq updateConnectionReq){
        HashMap<String, HashMap<String, String>> serverInfoList = new HashMap<>();
        // Drops the cached credentials but keeps any open session, which stays usable with the old
        // login until it is closed or fails.
        hostCache.remove(updateConnectionReq.getIp());

        String hostsFileName=String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(),File.separator, CreateServerService.CONNECTION_HOSTS);
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for(String content:contents) {
            // Splits on single spaces, unlike the readers above that use
            // CreateServerService.splitHostsLine. Fields 2 to 4 are assumed to be user, port and
            // password.
            String[] s = content.split(" ");
            if (org.apache.commons.lang3.StringUtils.equals(updateConnectionReq.getIp(),s[0].trim())){
                // Values are rewritten quoted: "<ip> <f1> <u> <p> <pw>" becomes "<ip> <f1>
                // ansible_user='u' ansible_port='22' ansible_ssh_pass='x' ", with a trailing
                // space.
                s[2] = "ansible_user='" + updateConnectionReq.getUser() + "'";
                s[3] = "ansible_port='" + updateConnectionReq.getPort() + "'";
                s[4] = "ansible_ssh_pass='" + updateConnectionReq.getPass() + "'";
                // The old line is removed and the rebuilt one appended, so the entry moves to the
                // end of the file. The immediate return below keeps the for-each from continuing
                // over the modified list.
                contents.remove(content);
                StringBuilder stringBuilder = new StringBuilder();
                for (String str : s) {
                    stringBuilder.append(str + " ");
                }
                contents.add(stringBuilder.toString());
                try {
                    // The whole file is rewritten. A write failure is only printed, and the method
                    // still returns true.
                    FileUtil.writeToFile(hostsFileName,contents);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;

    }

}
