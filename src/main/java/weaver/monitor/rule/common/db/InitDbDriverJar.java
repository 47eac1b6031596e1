/*
 * Copies database JDBC driver jars from a baseserver service's WEB-INF/lib directory into the
 * rule-base directory. init picks one baseserver node and resolves its lib path. It then deletes
 * driver-named jars in the target that the lib directory no longer lists. Finally it copies the
 * matching jars, reading the directory directly when the node is this master monitor, or
 * downloading candidates in parallel into the temp path otherwise. A jar is copied only if it
 * contains one of the known driver classes, and .zip files are stored under a .jar name.
 */
package weaver.monitor.rule.common.db;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.ZipUtils;

/**
 * 初始化数据库的driver.jar包到base目录下
 */
public class InitDbDriverJar {
    /**
     * Shared by every instance and thread, since the class is a holder-based singleton.
     */
    private final static Logger logger = Logger.getLogger(InitDbDriverJar.class);

    private final static String DRIVER_SQL_SERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private final static String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
    private final static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
    private final static String DRIVER_DB2 = "COM.ibm.db2.jdbc.net.DB2Driver";
    private final static String DRIVER_DM = "dm.jdbc.driver.DmDriver";
    private final static String DRIVER_JC = "com.kingbase8.Driver";
    private final static String DRIVER_ST = "com.oscar.Driver";
    private final static String DRIVER_NT = "com.gbase.jdbc.Driver";
    private final static String DRIVER_GS = "com.huawei.gauss.jdbc.ZenithDriver";
    private final static String DRIVER_OB = "com.alipay.oceanbase.jdbc.Driver";
    private final static String DRIVER_PG = "org.postgresql.Driver";
    private final static String DRIVER_HG = "com.highgo.jdbc.Driver";
    private final static String DRIVER_OG = "com.huawei.gauss200.jdbc.Driver";

    /**
     * Converts each driver class name into its entry path inside a jar, e.g.
     * "org.postgresql.Driver" becomes "org/postgresql/Driver.class", which DriverMatchState looks
     * up with ZipUtils.containsEntry.
     */
    private final static String CLASS_SQL_SERVER = DRIVER_SQL_SERVER.replace(".", "/") + ".class";
    private final static String CLASS_ORACLE = DRIVER_ORACLE.replace(".", "/") + ".class";
    private final static String CLASS_MYSQL = DRIVER_MYSQL.replace(".", "/") + ".class";
    private final static String CLASS_DB2 = DRIVER_DB2.replace(".", "/") + ".class";
    private final static String CLASS_DM = DRIVER_DM.replace(".", "/") + ".class";
    private final static String CLASS_JC = DRIVER_JC.replace(".", "/") + ".class";
    private final static String CLASS_ST = DRIVER_ST.replace(".", "/") + ".class";
    private final static String CLASS_NT = DRIVER_NT.replace(".", "/") + ".class";
    private final static String CLASS_GS = DRIVER_GS.replace(".", "/") + ".class";
    private final static String CLASS_OB = DRIVER_OB.replace(".", "/") + ".class";
    private final static String CLASS_PG = DRIVER_PG.replace(".", "/") + ".class";
    private final static String CLASS_HG = DRIVER_HG.replace(".", "/") + ".class";
    private final static String CLASS_OG = DRIVER_OG.replace(".", "/") + ".class";

    /**
     * Local pre-filter for copyLocal. A file must exceed 51200 bytes, end in .jar or .zip, and
     * contain one of the name fragments. The fragments are plain substrings, so any name
     * containing "ora" passes. Opening it as a JarFile then checks that it is a readable archive:
     * any exception rejects it, and try-with-resources closes it at once.
     */
    private static final FileFilter JDBC_JAR_FILTER = file -> {
        String name = file.getName().toLowerCase();
        // 1.是Jar或Zip文件 2.jar文件大于50K 3.名称规则
        if (file.length() > 50 * 1024
                && (name.endsWith(".jar") || name.endsWith(".zip"))
                && (name.contains("jdbc") || name.contains("ora")
                || name.contains("mysql-connector") || name.contains("gbase")
                || name.contains("dm7jdbc") || name.contains("oscarjdbc")
                || name.contains("hgdb") || name.contains("db2java")
                || name.contains("zenith") || name.contains("oceanbase")
                || name.contains("postgresql"))) {
            try (JarFile ignored = new JarFile(file)) { // 使用try-with-resources确保资源释放
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    };

    private InitDbDriverJar() {
    }

    /**
     * The nested holder class is only loaded on the first getInstance call, so the JVM's
     * class-initialisation locking creates exactly one instance lazily without explicit
     * synchronisation.
     */
    private static class InitDbDriverJarHolder {
        private static final InitDbDriverJar HOLDER = new InitDbDriverJar();
    }

    public static InitDbDriverJar getInstance() {
        return InitDbDriverJarHolder.HOLDER;
    }

    /**
     * Entry point when no path is given. It resolves the target as the rule path of the latest
     * "rule-base" rule and skips, with a warning, if that rule or its path is not yet available.
     */
    public void init() {
        // Setting "initDbDriverJar" to "0" disables the whole copy; any other value, or the
        // default "1", lets it run.
        String property = SystemSetting.getRealProperty("initDbDriverJar", "1");
        if (property.equals("0")) {
            return;
        }
        RuleClusterInfo info = RuleRecorder.getInstance().getLatestRule("rule-base");
        if (info == null || info.getRulePath() == null) {
            logger.warn("rule-base 规则尚未加载，无法获取目标路径，跳过 InitDbDriverJar init");
            return;
        }
        String rulePath = info.getRulePath();
        init(rulePath);
    }

    /**
     * The switch is checked again here because this overload can be called directly with an
     * explicit path.
     */
    public void init(String rulePath) {
        String property = SystemSetting.getRealProperty("initDbDriverJar", "1");
        if (property.equals("0")) {
            return;
        }
        try {
            // Only servers matched by the name "weaver-baseserver-service" are sources; an empty
            // or null result is a silent no-op.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-baseserver-service");
            if (serverInfos == null || serverInfos.isEmpty()) {
                return;
            }

            // Node choice: a node whose machine is this master monitor wins. Otherwise, with
            // several nodes, the first whose agent is not lost is taken. With exactly one remote
            // node it is used without an agent check. For example, nodes A(remote, agent lost) and
            // B(remote, alive) give B; A alone gives A.
            List<ServerInfo> localServerInfos = serverInfos.stream().filter(t -> MachineInfoManager.getInstance().isMasterMonitor(t.getMachineInfo().getId())).collect(Collectors.toList());
            ServerInfo serverInfo = serverInfos.get(0);
            if (!localServerInfos.isEmpty()) {
                serverInfo = localServerInfos.get(0);
            } else if (serverInfos.size() > 1) {
                serverInfo = null;
                for (ServerInfo s : serverInfos) {
                    if (!MonitorAgentStatusHelper.checkAgentLose(s.getMachineInfo())) {
                        serverInfo = s;
                        break;
                    }
                }
                if (serverInfo == null) {
                    logger.error("所有 baseserver 节点代理均失联，跳过拷贝jar");
                    return;
                }
            }
            // The path is built from rootdir first, then replaced by
            // serverDir/webapps/ROOT/WEB-INF/lib when rootdir is blank.
            String libPath = new File(serverInfo.getRootdir(), "WEB-INF/lib").getAbsolutePath();
            if (StringUtils.isBlank(serverInfo.getRootdir())) {
                libPath = new File(serverInfo.getServerDir(), "webapps/ROOT/WEB-INF/lib").getAbsolutePath();
            }
            // Existence is checked through RemoteFileUtil with the machine id, so it works for
            // local and remote nodes alike; a missing lib directory ends the run quietly.
            if (!RemoteFileUtil.existsForMachineId(libPath, serverInfo.getMachineInfo().getId())) {
                return;
            }
            File targetDir = new File(rulePath);
            String machineId = serverInfo.getMachineInfo().getId();
            boolean isLocal = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            // Removal runs before copying. A jar that came from a .zip source is stored as .jar,
            // so its name is not in the source listing and it is deleted here, then recreated by
            // the copy step of the same run.
            syncRemoveMissingDrivers(libPath, targetDir, machineId, isLocal);
            if (isLocal) {
                copyLocal(libPath, targetDir);
            } else {
                copyRemote(libPath, targetDir, machineId);
            }

        } catch (Throwable t) {
            // A cause whose message contains "not found" is logged briefly as the database not
            // being ready; every other failure is logged with its stack trace. Nothing is
            // rethrown, so callers never see an exception.
            if (t.getCause() != null && t.getCause().getMessage() != null && t.getCause().getMessage().contains("not found")) {
                logger.error("InitDbDriverJar init fail,数据库未就绪");
            } else {
                logger.error("InitDbDriverJar init fail !!!", t);
            }
        }
    }

    /**
     * 删除 base 目录下不存在于 E10 WEB-INF/lib 中的数据库驱动 jar，保证同步删除缺失项。
     */
    private void syncRemoveMissingDrivers(String libPath, File targetDir, String machineId, boolean isLocal) {
        try {
            // Names are lower-cased on both sides so the comparison ignores case. If the listing
            // yields null, the set stays empty, and every driver-named jar or zip in the target
            // counts as missing.
            Set<String> e10JarNames = new HashSet<>();
            if (isLocal) {
                File libDir = new File(libPath);
                File[] files = libDir.listFiles(File::isFile);
                if (files != null) {
                    for (File f : files) {
                        e10JarNames.add(f.getName().toLowerCase());
                    }
                }
            } else {
                List<String> remoteFiles = RemoteFileUtil.fileList(libPath, machineId);
                if (remoteFiles != null) {
                    for (String name : remoteFiles) {
                        e10JarNames.add(name.toLowerCase());
                    }
                }
            }

            File[] targetFiles = targetDir.listFiles(f -> f.isFile() && (f.getName().toLowerCase().endsWith(".jar") || f.getName().toLowerCase().endsWith(".zip")));
            if (targetFiles != null) {
                for (File f : targetFiles) {
                    String name = f.getName().toLowerCase();
                    // Only the name check is applied here, without the size or class-content
                    // checks used when copying. Non-driver jars in the target directory are
                    // therefore never removed.
                    if (isDriverJarName(name) && !e10JarNames.contains(name)) {
                        logger.info("同步删除base规则目录下缺失的jar:" + f.getName());
                        // A failed delete is only logged; the loop continues with the remaining
                        // files.
                        if (!f.delete()) {
                            logger.warn("删除base规则目录下jar失败:" + f.getName());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("syncRemoveMissingDrivers fail !!!", t);
        }
    }

    /**
     * Same name fragments as JDBC_JAR_FILTER and the remote candidate filter; changing the list in
     * one place without the others makes copy and delete disagree about which jars are drivers.
     */
    private static boolean isDriverJarName(String name) {
        return name.contains("jdbc") || name.contains("ora")
                || name.contains("mysql-connector") || name.contains("gbase")
                || name.contains("dm7jdbc") || name.contains("oscarjdbc")
                || name.contains("hgdb") || name.contains("db2java")
                || name.contains("zenith") || name.contains("oceanbase")
                || name.contains("postgresql");
    }

    private void copyLocal(String libPath, File targetDir) {
        try {
            File libDir = new File(libPath);
            // A null result from listFiles (not a directory or I/O error) is treated as nothing to
            // copy.
            if (!libDir.isDirectory()) {
                return;
            }
            DriverMatchState state = new DriverMatchState();
            List<File> toCopyFiles = new ArrayList<>();
            File[] jdbcs = libDir.listFiles(JDBC_JAR_FILTER);
            if (jdbcs == null) {
                return;
            }
            for (File jar : jdbcs) {
                logger.info("初始化jar:" + jar.getName());
                // tryMatch appends the jar to toCopyFiles only when it contains a known driver
                // class, so the list collects matches in the order listFiles returned them.
                state.tryMatch(jar, toCopyFiles);
            }
            copyFilesToDirectoryQuietly(toCopyFiles, targetDir);
        } catch (Throwable t) {
            logger.error("copyLocal fail !!!", t);
        }
    }

    private void copyRemote(String libPath, File targetDir, String machineId) {
        try {
            // 获取临时目录
            File tmpDir = new File(RuntimeUtil.getTmpPath());
            // The temp directory must exist before downloads; if it can neither be found nor
            // created, nothing is copied.
            if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                logger.error("创建临时目录失败:" + tmpDir.getAbsolutePath());
                return;
            }

            // 1. 一次获取远程lib目录下的文件列表
            List<Map<String, Object>> fileDetails = RemoteFileUtil.fileDetailList(libPath, machineId);
            if (fileDetails == null || fileDetails.isEmpty()) {
                return;
            }
            // 2. 先过筛选条件，再并发下载满足条件的jar
            List<String> candidateNames = new ArrayList<>();
            for (Map<String, Object> detail : fileDetails) {
                // This mirrors JDBC_JAR_FILTER using the size reported by the remote listing, so
                // files are rejected before any transfer. A missing or unparsable fileSize leaves
                // size at 0, which fails the 51200-byte threshold and skips the file. The
                // original-case name is kept for the download path.
                String name = String.valueOf(detail.get("fileName")).toLowerCase();
                long size = 0;
                try {
                    Object sizeObj = detail.get("fileSize");
                    if (sizeObj != null) {
                        size = Long.parseLong(String.valueOf(sizeObj));
                    }
                } catch (Exception ignored) {
                }
                if (size > 50 * 1024
                        && (name.endsWith(".jar") || name.endsWith(".zip"))
                        && (name.contains("jdbc") || name.contains("ora")
                        || name.contains("mysql-connector") || name.contains("gbase")
                        || name.contains("dm7jdbc") || name.contains("oscarjdbc")
                        || name.contains("hgdb") || name.contains("db2java")
                        || name.contains("zenith") || name.contains("oceanbase")
                        || name.contains("postgresql"))) {
                    candidateNames.add(String.valueOf(detail.get("fileName")));
                }
            }

            List<CompletableFuture<File>> downloadFutures = new ArrayList<>();
            for (String fileName : candidateNames) {

                // supplyAsync without an executor runs each download on the common ForkJoinPool.
                // Each task reports failure as null instead of throwing, so one bad download
                // cannot fail the join below.
                CompletableFuture<File> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        String remotePath = libPath + File.separator + fileName;
                        // The temp file keeps the remote name, so two candidates with the same
                        // name would share one temp path.
                        String tmpPath = RuntimeUtil.getTmpPath() + File.separator + fileName;
                        logger.info("远程下载jar到临时目录:" + fileName);
                        boolean downloaded = RemoteFileUtil.getFile(remotePath, tmpPath, machineId);
                        if (!downloaded) {
                            logger.error("远程下载jar失败:" + fileName);
                            return null;
                        }
                        File localTmpFile = new File(tmpPath);
                        return localTmpFile.exists() ? localTmpFile : null;
                    } catch (Exception ex) {
                        logger.error("远程下载jar异常:" + fileName, ex);
                        return null;
                    }
                });
                downloadFutures.add(future);
            }

            // 等待所有下载完成
            List<File> downloadedFiles = downloadFutures.stream()
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // 3. 从本地临时目录进行规则匹配，统一复制到targetDir
            DriverMatchState state = new DriverMatchState();
            for (File tmpFile : downloadedFiles) {
                String fileName = tmpFile.getName();
                String targetName = fileName;
                String fileNameLower = fileName.toLowerCase();
                // The extension is replaced with .jar but the base name keeps its case, e.g.
                // "Driver.ZIP" becomes "Driver.jar".
                if (fileNameLower.endsWith(".zip")) {
                    targetName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jar";
                }
                List<File> matched = new ArrayList<>();
                // A fresh list per file is passed only to reuse tryMatch; its boolean result alone
                // decides the copy.
                if (state.tryMatch(tmpFile, matched)) {
                    String localPath = new File(targetDir, targetName).getAbsolutePath();
                    logger.info("远程拷贝jar到目标目录:" + fileName);
                    try {
                        FileUtils.copyFile(tmpFile, new File(localPath));
                    } catch (Exception e) {
                        logger.error("拷贝jar到目标目录失败:" + fileName, e);
                    }
                }
                // 删除临时文件
                if (!tmpFile.delete()) {
                    logger.warn("删除临时文件失败:" + tmpFile.getAbsolutePath());
                }
            }
        } catch (Throwable t) {
            logger.error("copyRemote fail !!!", t);
        }
    }

    /**
     * Any non-.jar file is copied under its lower-cased base name plus ".jar", e.g. "ojdbc8.ZIP"
     * becomes "ojdbc8.jar", while .jar files keep their original name. Each file's failure is
     * swallowed, so one bad copy does not stop the rest.
     */
    private void copyFilesToDirectoryQuietly(List<File> files, File dir) {
        if (files == null || dir == null) {
            return;
        }
        for (File f : files) {
            try {
                String name = f.getName().toLowerCase();
                if (!name.endsWith(".jar")) {
                    File destFile = new File(dir, name.substring(0, name.lastIndexOf(".")) + ".jar");
                    FileUtils.copyFile(f, destFile);
                } else {
                    FileUtils.copyFileToDirectory(f, dir);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Holds no fields, so one instance can be reused across jars. The checks run in a fixed order
     * and stop at the first driver class found, so a jar is added to the list at most once even if
     * it bundles several drivers.
     */
    private static class DriverMatchState {
        boolean tryMatch(File jar, List<File> toCopyFiles) {
            if (ZipUtils.containsEntry(jar, CLASS_SQL_SERVER)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_ORACLE)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_MYSQL)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_DB2)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_DM)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_JC)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_ST)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_NT)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_GS)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_OB)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_PG)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_HG)) {
                toCopyFiles.add(jar);
                return true;
            }
            if (ZipUtils.containsEntry(jar, CLASS_OG)) {
                toCopyFiles.add(jar);
                return true;
            }
            // No known driver class was found, so the list is left unchanged.
            return false;
        }
    }

}
