/*
 * Static and instance helpers for the monitoring platform. They cover path normalising, pulling a
 * brace-delimited substring from text, file copy, move, backup, read and write, package lookup by
 * name fragments, port probing, date parsing, and polling until a server reports started.
 * updateToolJars builds a de-duplicated list of "ip + separator + jar path" entries from
 * microservice server records and from every machine. Each entry is checked for remote existence
 * and size, and the local jar is sent by local copy on the master or by remote transfer with an
 * HTTP upload fallback. pushMicroLicense collects machine/middleware-path pairs, collapses
 * duplicates through LicenseEntity equality, places the license file, then runs per-middleware
 * shell steps. A static call counter, times, throttles updateToolJarsAsyn.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rsa.Charsets;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Mixes static utilities with instance methods; the tool-jar update flow and isMaster/sendFile
 * need an instance, while everything else is called statically.
 */
public class XcUtils {

    private static Logger logger = Logger.getLogger(XcUtils.class);

    /**
     * Under the new robot deploy type the monitor directory is used as is; otherwise the path
     * conversion is delegated to MiddlewareContext.
     */
    public static String transToDomainsPath(String monitorDir) {
        if (PlatformConfigHelper.newRobotDeployType) {
            return monitorDir;
        } else {
            return MiddlewareContext.transToRobotDomainsPath(monitorDir);
        }
    }

    /**
     * Paths.get parses the string and toString renders it with the platform separator, dropping
     * redundant and trailing separators, e.g. "a//b/" becomes "a/b" on Unix; a null or unparsable
     * path throws.
     */
    public static String beautyPath(String path) {
        return Paths.get(path).toString();
    }

    /**
     * The greedy ".*" runs from the first "{" to the last "}" on one line, since "." does not
     * cross line breaks; "log {a} x {b}" yields "{a} x {b}". Null, empty or unmatched input is
     * returned unchanged.
     */
    public static String getJsonStr(String str) {
        if (StringUtils.isEmpty(str)) return str;
        String regex = "\\{(.*)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String jsonText = matcher.group();
            return jsonText;
        }
        return str;
    }

    /**
     * "[\s\S]*?" crosses line breaks but is lazy, so it ends at the first "}" after the first "{";
     * "{x} {y}" yields "{x}". Input with no such pair is returned unchanged.
     */
    public static String getJsonStrPlus(String str) {
        if (StringUtils.isEmpty(str)) return str;
        String regex = "\\{[\\s\\S]*?\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String jsonText = matcher.group().trim();
            if (jsonText.startsWith("{") && jsonText.endsWith("}")) {
                return jsonText;
            }
        }
        return str;
    }

    /**
     * Unlike copyFile, the destination need not already exist, so this variant is the one that can
     * create a new file under a new name.
     */
    public static void copyFileAndRename(String from, String to) {
        // 源文件不存在直接跳过
        if (!new File(from).exists()) return;
        // 拷贝，覆盖写
        cn.hutool.core.io.FileUtil.copy(new File(from), new File(to), true);
    }

    /**
     * Both paths must exist or the call silently does nothing. sendFile passes an existing
     * directory as "to", and hutool then copies the source into that directory under its own name.
     */
    public static void copyFile(String from, String to) {
        // 源文件、目标文件都需要存在
        if (!new File(from).exists()) return;
        if (!new File(to).exists()) return;
        // 拷贝，覆盖写
        cn.hutool.core.io.FileUtil.copy(new File(from), new File(to), true);
    }

    /**
     * Same silent no-op rule as copyFile: both source and destination must already exist; the move
     * overwrites.
     */
    public static void moveFile(String from, String to) {
        if (! new File(from).exists()) return;
        if (! new File(to).exists()) return;
        cn.hutool.core.io.FileUtil.move(new File(from), new File(to), true);
    }



    /**
     * LinkedHashMap keeps the diagnostic entries in insertion order for display; every value is
     * read from platform configuration at call time.
     */
    public static HashMap getInfo(){
        HashMap<Object,Object> result = new LinkedHashMap<>();
        String separator = File.separator;
        result.put("当前运维平台使用中间件绝对地址",PlatformConfigHelper.monitorMidPath);
        result.put("运维平台启动脚本",PlatformConfigHelper.monitorMidPath + separator + "startMonitor.sh");
        result.put("运维平台停止脚本",PlatformConfigHelper.monitorMidPath + separator + "stopMonitor.sh");
        result.put("运维平台重启脚本",PlatformConfigHelper.monitorMidPath + separator + "restartMonitor.sh");
        result.put("运维平台绝对地址",AnsibleConfig.E_MONITOR_ROOT_PATH);
        result.put("是否信创",PlatformConfigHelper.isXC());
        result.put("isNewDeployType",PlatformConfigHelper.isNewDeployType());
        result.put("是否使用ansible",PlatformConfigHelper.withAnsible);
        result.put("PlatformConfigHelper.OnetoMany",PlatformConfigHelper.OnetoMany);
        result.put("jdkPath",PlatformConfigHelper.jdkPath);
        result.put("OnetoMany",PlatformConfigHelper.OnetoMany);
        result.put("微服务中间件类型",PlatformConfigHelper.ServicesMidType());
        result.put("运维平台中间件类型",PlatformConfigHelper.midType);
        result.put("代理中间件类型",PlatformConfigHelper.robotMidType());
        // The package list is the File[] of entries beside the monitor root whose names contain
        // any of the three fragments; it is null when that parent directory cannot be listed.
        result.put("安装包列表",new File(AnsibleConfig.E_MONITOR_ROOT_PATH).getParentFile().
                listFiles(f->f.getName().contains("Ecology")||f.getName().contains("wes")||f.getName().contains("-xc")));
        return result;
    }

    /**
     * 将脚本中的 java -jar 替换为配置的jdkPath下的java
     * @param script
     * @return
     */
    public static String transToJdkAbsolutePath(String script){
        // Null or empty scripts pass straight through, as do scripts without "java -jar" or with
        // no jdkPath configured.
        if (StringUtils.isEmpty(script)){
            return script;
        }
        // Every "nohup" is removed first so it is not doubled when re-added. "nohup java -jar
        // a.jar &" with jdkPath "/opt/jdk" becomes " source /etc/profile;nohup /opt/jdk/bin/java
        // -jar a.jar &".
        if (script.contains("java -jar") && StringUtils.isNotEmpty(PlatformConfigHelper.jdkPath)) {
            return script.replace("nohup", "").
                    replace("java -jar", "source /etc/profile;nohup "+PlatformConfigHelper.jdkPath + "/bin/java -jar");
        }
        return script;
    }


    /**
     * 文件是否存在
     *
     * @param filePath
     * @return
     */
    public static boolean fileExist(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Renames in the same directory to name + "_" + yyyyMMdd_HHmmss + "_bak", overwriting an
     * existing target; afterwards the original path no longer exists. A missing file is skipped.
     */
    public static void fileBak(String filePath) {
        if (fileExist(filePath)) {
            File file = new File(filePath);
            cn.hutool.core.io.FileUtil.rename(file, file.getName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_bak", false, true);
        }
    }

    /**
     * Value pair of machine id and middleware path; equals and hashCode cover both fields so that
     * stream().distinct() in pushMicroLicense keeps one push per machine and path.
     */
    static class LicenseEntity {
        String machineId;
        String midPath;

        public LicenseEntity(String machineId, String midPath) {
            this.machineId = machineId;
            this.midPath = midPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LicenseEntity that = (LicenseEntity) o;
            return Objects.equals(machineId, that.machineId) && Objects.equals(midPath, that.midPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(machineId, midPath);
        }
    }

    public static String getIp(String text) {
        Matcher matcher = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}").matcher(
                text
        );
        if (matcher.find()) {
            return matcher.group();
        } else {
            return "";
        }
    }

    /**
     * Shared by all instances; starting at -1 makes the first counted call land on 0 and run the
     * update.
     */
    private static int times = -1;

    /**
     * 异步替换每台机器上的工具jar，每调用50次执行一次
     */
    public void updateToolJarsAsyn() {
        if (!PlatformConfigHelper.isXC()){
            return;
        }
        // Counting happens only after the platform check passes. Calls land on 0, 1, …, 49, 50:
        // the update runs on 0, 50, 100 and so on, and the rest only log the count.
        times++;
        if (times % 50 != 0) {
            LogUtil.writeLog("/update/updateToolJars", "", times + "");
            return;
        }
        // Fire-and-forget: the caller does not wait, and updateToolJarsCur catches and logs
        // failures inside the thread.
        new Thread(
                () -> updateToolJarsCur()
        ).start();
    }

    public boolean isMaster(String ip) {
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
    }

    /**
     * 主控机走文件拷贝，从机走远程传输
     *
     * @param ip
     * @param file
     * @param path
     */
    protected void sendFile(String ip, String file, String path) {
        // On the master the local copy needs the target directory to exist already; otherwise
        // nothing is copied and no error is raised.
        if (isMaster(ip)) {
            copyFile(file, path);
        } else {
            // Falls back to the HTTP upload only when the remote transfer reports failure; the
            // outcome of the fallback is not checked.
            if (!XcShellUtils.sendFileRemoteWithResult(ip, file, path).isSuccess()) {
                List<String> files = new ArrayList<>();
                files.add(file);
                // 远程传输失败时改用接口上传
                HttpClient.postUpdateSecurity(ip, false, path, files);
            }

        }
    }

    /**
     * Catches any Exception from the update and logs it with the full stack via
     * getExceptionString, so the background thread started by updateToolJarsAsyn ends quietly.
     */
    public void updateToolJarsCur() {
        if (!PlatformConfigHelper.isXC()){
            return;
        }
        try {
            updateToolJars();
        }catch (Exception e){
            LogUtil.writeLog("/update/updateToolJars","","替换jar出现异常"+getExceptionString(e));
        }
    }

    /**
     * 替换每台机器上的工具jar
     */
    public void updateToolJars() {
        if (!PlatformConfigHelper.isXC()){
            return;
        }
        // Joins ip and path into one string so distinct() can drop duplicate pairs. The split
        // below treats it as a regex, which matches it literally since it holds no special
        // characters.
        String spilt = "-------";
        List<String> ipJarPathList = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        // Holds the distinct normalised middleware paths; its size is the number of middleware
        // kinds used when building per-machine package paths.
        HashSet<String> collect = new HashSet<>();
        for (ServerInfo serverInfo : serverInfos) {
            String installPath = serverInfo.getInstallPath();
            String ip = serverInfo.getMachineInfo().getIp();
            String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
            collect.add(Paths.get(e10ServerInstallPath).toString());
            // 微服务中间件路径与安装路径相同时跳过
            if (StringUtils.equals(Paths.get(installPath).toString(), Paths.get(e10ServerInstallPath).toString())) {
                continue;
            }
            // Adds the middleware's own server.jar only when the middleware path differs from the
            // server's install path.
            ipJarPathList.add(ip + spilt + Paths.get(e10ServerInstallPath + "/server.jar").toString());
        }
        // Defaults to 1 so that each machine still gets the index-0 package paths when no
        // microservice records exist.
        int kinds = 1;
        // 个数表示包含几种微服务中间件
        if (!CollectionUtils.isEmpty(collect)) {
            kinds = collect.size();
        }
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        for (MachineInfo machineInfo : allMachinInfo) {
            String monitorDir = machineInfo.getMonitorDir();
            String ip = machineInfo.getIp();
            // Each machine contributes two jar paths per kind; with 2 kinds and 3 machines that is
            // 12 entries before de-duplication.
            for (int i = 0; i < kinds; i++) {
                String E10MonitorJar = Paths.get(monitorDir + "/package/" + ServerNameUtil.getServerNameByIndex(i)
                        + "/" + InstallConstant.TOMCAT + "/E10Monitor.jar").toString();
                String ServerJar = Paths.get(monitorDir + "/package/" + ServerNameUtil.getServerNameByIndex(i)
                        + "/" + InstallConstant.TOMCAT + "/server.jar").toString();
                ipJarPathList.add(ip + spilt + E10MonitorJar);
                ipJarPathList.add(ip + spilt + ServerJar);
            }
        }
        // 进一步去重
        ipJarPathList = ipJarPathList.stream().distinct().collect(Collectors.toList());

        int size = ipJarPathList.size();
        // The pool is sized to the entry count, and Executors.newFixedThreadPool throws
        // IllegalArgumentException when that count is zero.
        ExecutorService executorService = Executors.newFixedThreadPool(size);
        // 等待全部处理完成，超时5分钟
        CountDownLatch latch = new CountDownLatch(size);
        // Each pair is handled in turn in the calling thread. countDown sits in finally so the
        // latch is decremented even when an entry throws.
        for (String ipJarPath : ipJarPathList) {
            String[] split = ipJarPath.split(spilt);
            String ip = split[0];
            String jarPath = split[1];
            try {
                boolean succ = updateToolJars(ip, jarPath);
                LogUtil.writeLog("/update/updateToolJars","",ip+jarPath+"替换结果："+succ);
            } catch (Exception e) {
                LogUtil.writeLog("/update/updateToolJars","",ip+jarPath+"替换异常"+getExceptionString(e));
            } finally {
                latch.countDown();
            }
        }
        try {
            latch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            LogUtil.writeLog("/update/updateToolJars","","替换异常"+getExceptionString(e));
        }
        // The pool is shut down after the wait, and the finishing entry is logged on every path.
        executorService.shutdownNow();
        LogUtil.writeLog("/update/updateToolJars","","替换结束");
    }

    /**
     * Returns false when a source jar or the remote target is missing, and true once the remote
     * file exists, whether or not it was replaced. Only existing remote files are replaced, never
     * created.
     */
    private boolean updateToolJars(String ip, String jarPath) {
        // 本地用于分发的jar
        String SERVER_JAR = RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"app/updateMasterAndAgent/e-monitor/package/xc_tools/middleware/server.jar";
        // Both source jars are looked up under the updateMasterAndAgent copy first and fall back
        // to package/xc_tools/middleware. Both must exist even though each entry needs only one.
        String E10MONITOR_JAR = RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"app/updateMasterAndAgent/e-monitor/package/xc_tools/middleware/E10Monitor.jar";
        if (!new File(SERVER_JAR).exists()){
            LogUtil.writeLog("/update/updateToolJars","",SERVER_JAR+"不存在，转换为"+RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"package/xc_tools/middleware/server.jar");
            SERVER_JAR = RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"package/xc_tools/middleware/server.jar";
        }
        if (!new File(E10MONITOR_JAR).exists()){
            LogUtil.writeLog("/update/updateToolJars","",E10MONITOR_JAR+"不存在，转换为"+RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"package/xc_tools/middleware/E10Monitor.jar");
            E10MONITOR_JAR = RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator+"package/xc_tools/middleware/E10Monitor.jar";
        }
        if (!new File(SERVER_JAR).exists()){
            LogUtil.writeLog("/update/updateToolJars","",SERVER_JAR+"也不存在,退出替换"+ip+"    "+jarPath);
            return false;
        }
        if (!new File(E10MONITOR_JAR).exists()){
            LogUtil.writeLog("/update/updateToolJars","",E10MONITOR_JAR+"也不存在,退出替换"+ip+"    "+jarPath);
            return false;
        }
        String jarName = Paths.get(jarPath).getFileName().toString();
        if (!XcShellUtils.isRemoteFileExist(ip,jarPath)){
            LogUtil.writeLog("/update/updateToolJars","",String.format("%s位置%s不存在，跳过",ip,jarPath));
            return false;
        }
        // 大小不同才替换
        if (StringUtils.equals(jarName,"E10Monitor.jar")){
            // Sizes are compared as strings, so a remote size that comes back null renders as
            // "null", differs, and triggers a send. Equal sizes skip the jar even if its contents
            // differ.
            long length = new File(E10MONITOR_JAR).length();
            String fileSize = RemoteFileUtil.getFileSizeByIp(ip,jarPath)+"";
            if (!StringUtils.equals(length+"",fileSize)){
                // Sends to the parent directory; the file keeps the source name, which equals the
                // remote name because this branch is chosen by that name.
                sendFile(ip, E10MONITOR_JAR, Paths.get(jarPath).getParent().toString());
                LogUtil.writeLog("/update/updateToolJars","",String.format("%s位置%s替换",ip,jarPath));
            }else{
                LogUtil.writeLog("/update/updateToolJars","",String.format("%s位置%s大小相同，跳过",ip,jarPath));
            }
        }else if (StringUtils.equals(jarName,"server.jar")){
            // Comparing the long with the Long unboxes it, so a null remote size throws here, and
            // the calling loop logs the exception.
            long length = cn.hutool.core.io.FileUtil.size(new File(SERVER_JAR));
            Long fileSizeByIp = RemoteFileUtil.getFileSizeByIp(ip, jarPath);
            if (length != fileSizeByIp) {
                sendFile(ip, SERVER_JAR, Paths.get(jarPath).getParent().toString());
                LogUtil.writeLog("/update/updateToolJars","",String.format("%s位置%s替换",ip,jarPath));
            }else{
                LogUtil.writeLog("/update/updateToolJars","",String.format("%s位置%s大小相同[本地:%s][远端:%s]，跳过",ip,jarPath,length,fileSizeByIp));
            }
        }
        return true;
    }

    /**
     * 信创专用，发放微服务中间件授权
     * 一对多产品的时候需要分别接收,但是由于没有id信息，以ip区分
     * 1. 失败不阻塞主流程
     */
    public static boolean pushMicroLicense(String taskId,String machineIp) {
        // Every path, including a caught exception, returns true, so callers cannot learn from the
        // result whether any license was placed.
        try {
            LogUtil.writeLog("pushLicense", "", "开始发放微服务中间件使用的授权");
            // tomcat无需发放
            if (PlatformConfigHelper.isServicesTomcat()) {
                LogUtil.writeLog("pushLicense", "", "tomcat无需发放中间件授权");
                return true;
            }
            List<Map<String, Object>> serverMachineList;
            // An empty taskId takes the server list for all machines; otherwise only the rows for
            // that task.
            if (StringUtils.isEmpty(taskId)) {
                // 一次性发放所有机器
                serverMachineList = ServerMachineManager.getInstance().getServerMachineList();
            } else {
                serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
            }
            // 安装路径：安装机器=>install_path=>machine_id
            List<LicenseEntity> needPushList = new ArrayList<>();
            for (Map<String, Object> map : serverMachineList) {
                String machine_id = (String) map.get("machine_id");
                // 一对多特殊处理传递机器ip
                if (StringUtils.isNotEmpty(machineIp)){
                    MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                    if (!StringUtils.equals(machineInfoByIp.getIp(),machineIp)){
                        continue;
                    }
                }
                String install_path = (String) map.get("install_path");
                // 每个机器上可能不同安装路径,微服务中间件仅仅取E10的安装路径上级，即节点所在目录
                String[] split = install_path.split("/" + InstallConstant.SERVERPATH);
                if (split.length > 1) {
                    // 新版本如果是微服务，取安装根目录下的middleware
                    if (PlatformConfigHelper.isNewDeployType()){
                        needPushList.add(new LicenseEntity(machine_id, ServerNameUtil.getE10ServerInstallPath(install_path) + "/middleware"));
                        continue;
                    }
                    // 若是微服务且是旧版本
                    needPushList.add(new LicenseEntity(machine_id, ServerNameUtil.getE10ServerInstallPath(install_path)));
                }
            }
            // 去重
            if (needPushList.size() > 0) {
                // Several nodes under the same middleware path on one machine collapse here into a
                // single entry via LicenseEntity.equals.
                needPushList = needPushList.stream().distinct().collect(Collectors.toList());
            }
            for (LicenseEntity licenseEntity : needPushList) {
                String machine_id = licenseEntity.machineId;
                String install_path = licenseEntity.midPath;
                // 以ip为源，根据地址获取中间件授权
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine_id).getIp();
                // The source license is chosen per machine ip; machines without one are skipped
                // without error.
                String licensePath = MiddlewareContext.getLicensePathByIp(ip);
                if (StringUtils.isEmpty(licensePath)) continue;
                // 以路径作为目标
                install_path = Paths.get(install_path).toString() + File.separator;
                String targetLicensePath = MiddlewareContext.getLicensePathInMiddleware(install_path);
                targetLicensePath = Paths.get(targetLicensePath).getParent().toString();
                LogUtil.writeLog("pushLicense", "", "开始发放" + ip + "授权" + licensePath + "---" + targetLicensePath);
                // 主控位置则为复制，其余位置均为远程传输
                boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
                if (isMonitorMaster) {
                    // license都将放到这个目录下
                    if (PlatformConfigHelper.isServicesBes()||PlatformConfigHelper.isServicesBes955()){
                        List<String> besV6LicenseType = Arrays.asList("version","bes.lic.txt","bes.lic");
                        for (String version : besV6LicenseType) {
                           // The three listed names are removed before the copy; File.delete
                           // simply returns false for names that are absent.
                           new File(targetLicensePath+File.separator+version).delete();
                        }
                    }
                    // Copies into the target directory with overwrite, keeping the source file
                    // name until the mv below renames it.
                    cn.hutool.core.io.FileUtil.copy(new File(licensePath), new File(targetLicensePath), true);
                } else {
                    if (PlatformConfigHelper.isServicesBes()||PlatformConfigHelper.isServicesBes955()){
                        List<String> besV6LicenseType = Arrays.asList("version","bes.lic.txt","bes.lic");
                        for (String version : besV6LicenseType) {
                            // rm -f removes the same three names remotely and does not fail when
                            // they are absent.
                            XcShellUtils.doLinuxShellRemote(ip,"rm -f " +targetLicensePath+File.separator+version);
                        }
                    }
                    XcShellUtils.sendFileRemote(ip, licensePath, targetLicensePath);
                }
                /**
                 * PAS: 授权文件分布在 node/insts 与 admin/admin-data 两处，均替换
                 */
                if (PlatformConfigHelper.isServicesPAS()) {
                    // Under node/insts and admin/admin-data beside the target directory, every
                    // file named like the configured license is overwritten with the freshly
                    // placed file; -print lists each replaced path.
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString()
                            + "/node/insts/ -type f -name \"" +
                            new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString()
                            + "/admin/admin-data/ -type f -name \"" +
                            new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                }
                /**
                 * TAS: 替换上级目录下的所有同名授权文件
                 */
                if (PlatformConfigHelper.isServicesTAS()) {
                    // Same replacement as above, but across the whole tree under the target
                    // directory's parent.
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString()
                            + "/ -type f -name \"" +
                            new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                }
                // Runs the whole-tree replacement for every middleware type when all services are
                // containerised.
                if (EnvHelper.isAllContainer()){
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString()
                            + "/ -type f -name \"" +
                            new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                    /**
                     * bes9.5.5 云原生场景删除本机各中间件下middleware/license中的旧授权文件
                     */
                    if (PlatformConfigHelper.isServicesBes955cloud()){
                        // For every successful install row of the current machine, removes version
                        // and bes.lic under that install's middleware/license.
                        List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
                        for (Map<String, Object> success : allSuccess) {
                            String machineId = (String) success.get("machine_id");
                            String installPath = (String) success.get("install_path");
                            // 当前机器中间件根节点
                            if (StringUtils.equals(machine_id, machineId)) {
                                List<String> besLicenseType = Arrays.asList("version", "bes.lic");
                                for (String version : besLicenseType) {
                                    XcShellUtils.doLinuxShellRemote(ip, "rm -f " + installPath + "/middleware/license/" + version, "pushLicense");
                                }
                            }
                        }
                    }
                }
                // Runs for every middleware type and only after the find-and-copy steps, which
                // still refer to the file by its pushed name; it then takes the configured license
                // name.
                XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";mv -f " + new File(licensePath).getName() + " " +
                        new File(MiddlewareContext.getLicensePath()).getName());
                /**
                 * BES导入license
                 */
                if (PlatformConfigHelper.isServicesBes()||PlatformConfigHelper.isServicesBes955()){
                    // Imports bes.lic.txt with lmadm in both the middleware bin directory and the
                    // node bin directory, with JAVA_HOME and PATH set from the configured jdkPath.
                    String midPath = ServerNameUtil.getE10ServerInstallPath(install_path) ;
                    if (PlatformConfigHelper.isNewDeployType()){
                        midPath += "/middleware";
                    }
                    String script = "cd "+midPath + "/bin;./lmadm import-lic  --sourcepath="+targetLicensePath+"/bes.lic.txt";
                    String script_node = "cd "+midPath + "/E10Node/bin;./lmadm import-lic  --sourcepath="+targetLicensePath+"/bes.lic.txt";
                    String source_script = "export JAVA_HOME="+PlatformConfigHelper.jdkPath+";export PATH=.:$JAVA_HOME/bin:$PATH;"+script;
                    String source_node_script = "export JAVA_HOME="+PlatformConfigHelper.jdkPath+";export PATH=.:$JAVA_HOME/bin:$PATH;"+script_node;
                    XcShellUtils.doLinuxShellRemote(ip,source_script,"pushLicense");
                    XcShellUtils.doLinuxShellRemote(ip,source_node_script,"pushLicense");
                }
                if (PlatformConfigHelper.isServicesBes955cloud()){
                    // 查找中间件目录下所有lmadm并导入授权
                    String midPath = ServerNameUtil.getE10ServerInstallPath(install_path);
                    // Finds every lmadm file under the middleware path and runs import-lic on each
                    // with the pushed license name; -print0 with xargs -0 keeps paths containing
                    // spaces intact.
                    String script = "cd "+midPath + ";find "+midPath +" -name \"lmadm\" -type f -print0 | " +
                            "xargs -0 -I {} sh -c '{} import-lic --sourcepath="+targetLicensePath+"/"+new File(licensePath).getName() + "'";
                    String source_script = "export JAVA_HOME="+PlatformConfigHelper.jdkPath+";export PATH=.:$JAVA_HOME/bin:$PATH;"+script;
                    XcShellUtils.doLinuxShellRemote(ip,source_script,"pushLicense");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("license", "", "发放license出现异常" + getExceptionString(e));
        }
        return true;
    }


    /**
     * 信创专用，查找离线安装所需工具包
     *
     * @param packageNameFragment
     */
    public static Path getXcPackageName(String... packageNameFragment) {
        // Same fragment match as getPackageName, searching recursively under the XC_TOOLS_XC
        // directory.
        File tools = new File(InstallConstant.XC_TOOLS_XC);
        return getPackageName(tools, packageNameFragment);
    }

    /**
     * Collects regular files only, since directories are visited but not added; on an IOException
     * the trace is printed and whatever was gathered so far is returned.
     */
    private static List<Path> getFileInDir(String filePath) {
        Path path = Paths.get(filePath);
        ArrayList<Path> filePaths = new ArrayList<>();
        try {
            java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    filePaths.add(file);
                    return super.visitFile(file, attrs);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePaths;
    }


    /**
     * Returns the first file whose name contains every fragment; "first" follows the tree walk
     * order, which depends on the file system. With no fragments the first file found matches.
     * Null when the directory is missing or nothing matches.
     */
    public static Path getPackageName(File tools, String... packageNameFragment) {
        if (!tools.exists()) return null;
        List<Path> fileInDir = getFileInDir(tools.getAbsolutePath());
        if (!CollectionUtils.isEmpty(fileInDir)) {
            Optional<Path> first = fileInDir.stream().
                    filter(file -> {
                        for (String nameFragment : packageNameFragment) {
                            String fileName = file.getFileName().toString();
                            if (!fileName.contains(nameFragment)) return false;
                        }
                        return true;
                    }).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * Looks one level deep, returns bare names (directories included), and returns null rather
     * than an empty list when nothing can be listed or nothing matches.
     */
    public static List<String> getPackageNames(File tools, String... packageNameFragment) {
        // 只取当前文件夹下的文件名
        String[] list = tools.list();
        if (list == null || list.length == 0) return null;
        List<String> collect = Arrays.stream(list).
                filter(fileName -> {
                    for (String nameFragment : packageNameFragment) {
                        if (!fileName.contains(nameFragment)) return false;
                    }
                    return true;
                }).
                collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(collect)) {
            return collect;
        }
        return null;
    }


    /**
     * @param packageNameFragment
     */
    public static Path getPackageName(String... packageNameFragment) {
        // Same lookup as the tools variant, rooted at the ECOLOGY_TOOLS constant.
        File tools = new File(InstallConstant.ECOLOGY_TOOLS);
        return getPackageName(tools, packageNameFragment);
    }


    /**
     * True only if a TCP connection succeeds; the socket is closed at once. Refusal and an unknown
     * host both print a trace and return false. No timeout is set, so a silent host blocks until
     * the OS gives up.
     */
    public static boolean isPortUsing(String host, int port) {
        try (Socket socket = new Socket(InetAddress.getByName(host), port)) {
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isLocalPortUsing(int port) {
        return isPortUsing("127.0.0.1", port);
    }

    public static void addText(String filePath, List<String> data) {
        // Null arguments or an empty list return without touching the file. The file must exist;
        // otherwise readAllLines throws and the trace is printed.
        if (filePath == null || data == null || data.size() == 0) return;
        Path path = Paths.get(filePath);
        List<String> lines = null;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            lines.addAll(data);
            // Files.write puts a line separator after every line, so a file that lacked a final
            // newline gains one.
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * FileReader uses the platform default charset. A read failure leaves the map empty, and every
     * key and value is cast to String.
     */
    public static HashMap<String, String> getPropertiesParamMap(String url) {
        HashMap<String, String> hashMap = new HashMap<>();
        Properties properties = new Properties();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(url))) {
            properties.load(bufferedReader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Map.Entry<Object, Object> item : properties.entrySet()) {
            hashMap.put((String) item.getKey(), (String) item.getValue());
        }
        return hashMap;

    }

    /**
     * Decodes as UTF-8. A missing file or a read error prints a trace and returns the lines
     * gathered so far, possibly none.
     */
    public static ArrayList<String> getListByLine(String path) {
        ArrayList<String> result = new ArrayList<String>();
        File file = new File(path);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String s = null;
            while ((s = br.readLine()) != null) {
                result.add(s);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single-line variant of addText without the null guard; the whole file is read and rewritten
     * to append one line.
     */
    public static void addText(String filePath, String data) {
        Path path = Paths.get(filePath);
        List<String> lines = null;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            lines.add(data);
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setTextAtSpecifiedRow(String filePath, int lineNumber, String data) {
        // 读取文件内容到List<String>
        Path path = Paths.get(filePath);
        List<String> lines = null;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Inserts rather than replaces at a zero-based index. For a file "a","b" with index 1
            // and data "x" the result is "a","x","b". An index equal to the line count appends. A
            // larger index throws IndexOutOfBoundsException, which escapes because only
            // IOException is caught.
            lines.add(lineNumber, data);
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * * 将内容写入文件(覆盖)
     *
     * @param filePath 文件路径
     * @param content 内容
     * @throws IOException
     */
    public static void writeContent2File(String filePath, String content) throws IOException {
        // Creates missing parent directories first, then truncates or creates the file and writes
        // the content as UTF-8.
        if (!new File(filePath).getParentFile().exists()) {
            new File(filePath).getParentFile().mkdirs();
        }
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(filePath), false)
                , "UTF-8");
        osw.write(content);
        osw.flush();
        osw.close();
    }

    /**
     * 回写
     *
     * @param filePath
     * @param content
     * @throws IOException
     */
    public static void writeContent2File(String filePath, List content) throws IOException {
        // Elements must be CharSequence values; the parent directory must already exist, unlike
        // the String overload, and the file is created or truncated.
        java.nio.file.Files.write(Paths.get(filePath), content,StandardCharsets.UTF_8);
    }

    /**
     * 将文本文件中的内容读取为字符串
     *
     * @param filePath 文件路径
     * @throws IOException 异常
     */
    public static String readContent2String(String filePath) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(Paths.get(filePath)), Charsets.UTF_8);
    }

    /**
     * 删除文件/夹
     *
     * @param targetPath
     */
    public static void deleteFile(String targetPath) {
        // Directories are removed recursively through commons-io, files singly; a missing path
        // does nothing and failures only print a trace.
        try {
            File targetFile = new File(targetPath);
            if (targetFile.exists() && targetFile.isDirectory()) {
                FileUtils.deleteDirectory(targetFile);
            } else if (targetFile.exists() && targetFile.isFile()) {
                targetFile.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Platform line separator appended after each stack frame by getExceptionString.
     */
    static String line = System.getProperty("line.separator");

    /**
     * Appends toString, then each frame prefixed by a tab and followed by the separator. The first
     * frame therefore shares the line with the message: "java.io.IOException: x\tA.b(A.java:1)"
     * plus a separator. Causes and suppressed exceptions are not included.
     */
    public static String getExceptionString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.toString());
        StackTraceElement[] stackArray = e.getStackTrace();//获得异常的堆栈
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append("\t" + element + line);
        }
        return sb.toString();
    }

    /**
     * 检验服务是否启动成功
     *
     * @return
     */
    public static Boolean startServerSuccess(Supplier<Boolean> start, String serverName, String machineId) {
        // Uses a 15-second interval between checks.
        return startServerSuccess(start, serverName, machineId, 15);
    }

    /**
     * 每次延迟后检测，最多5次
     *
     * @param start
     * @param serverName
     * @return
     */
    public static Boolean startServerSuccess(Supplier<Boolean> start, String serverName, String machineId, int seconds) {
        // The sleep comes before each check. Success on the first check breaks with i at 5, and
        // success on the fifth with i at 1; both return true. Five failures bring i to 0 and
        // return false. A throwing supplier or an interrupted sleep counts as a failed attempt.
        int i = 5;
        do {
            try {
                LogUtil.writeLog(serverName, machineId, "等待" + serverName + "启动成功...");
                TimeUnit.SECONDS.sleep(seconds);
                if (start.get()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (--i > 0);
        return i != 0;
    }

    public static Boolean startServerSuccess(Supplier<Boolean> start, String serverName, String machineId, int times, int seconds) {
        // Same loop with a caller-chosen attempt count. With times at 0 or below the body runs
        // once, and i ends below zero, so the result is true even if the check failed.
        int i = times;
        do {
            try {
                LogUtil.writeLog(serverName, machineId, "等待" + serverName + "启动成功...");
                TimeUnit.SECONDS.sleep(seconds);
                if (start.get()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (--i > 0);
        return i != 0;
    }


    /**
     * 将指定的字符串日期转换为标准日期格式
     * @param dateStr 原始字符串日期
     * @return 格式化后的日期字符串 (yyyy-MM-dd)
     */
    public static String formatDate(String dateStr) {
        // Returns the input unchanged when none of the known formats parses it.
        LocalDate localDate = formatLocalDate(dateStr);
        if(localDate != null){
            // 创建标准日期格式 YYYY-MM-DD
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return localDate.format(outputFormatter);
        }
        return dateStr;
    }


    /**
     * LocalData转日期字符串
     * @param localDate
     * @return
     */
    public static String localDateToStr(LocalDate localDate) {
        // 创建标准日期格式 YYYY-MM-DD
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return localDateToStr(localDate, outputFormatter);
    }

    /**
     * LocalData转日期字符串
     * @param localDate
     * @return
     */
    public static String localDateToStr(LocalDate localDate,DateTimeFormatter outputFormatter) {
        // A null date or formatter yields an empty string rather than an exception.
        if(localDate != null && outputFormatter != null){
            return localDate.format(outputFormatter);
        }
        return "";
    }

    /**
     * 将指定的字符串日期解析为日期
     * @param dateStr 原始字符串日期
     * @return 解析出的日期，均解析失败时为null
     */
    public static LocalDate formatLocalDate(String dateStr) {

        // 定义可能的日期格式
        List<String> possibleFormats = Arrays.asList(
                "yyyyMMdd",
                "yyyy-MM-dd",
                "yyyy-MM-dd HH:mm:ss"
        );

        LocalDate localDate = null;
        // 尝试每种可能的格式进行解析
        for (String format : possibleFormats) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
                // 处理包含时间的格式
                if (format.contains("HH:mm:ss")) {
                    // The time-bearing pattern is parsed as a date-time and reduced to its date,
                    // so a date-only string fails here.
                    LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
                    localDate = localDateTime.toLocalDate();
                } else {
                    // 处理只包含日期的格式
                    localDate = LocalDate.parse(dateStr, formatter);
                }
            } catch (Exception e) {
                // A null input throws inside parse and lands here too, so every format fails and
                // null is returned.
                LogUtil.writeLog("midlicense", "", dateStr + " formatDate 解析失败【" + e.getMessage() + "】，尝试下一个...");
            }
        }

        if(localDate!=null){
            LogUtil.writeLog("midlicense", "", dateStr  + "formatDate 解析成功");
        }

        return localDate;
    }



}
