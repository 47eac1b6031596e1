/*
 * Holds the defaults, property keys and shared static state for the monitor's backup feature, plus
 * helpers that build the backup lists and export database content. getBackupProp merges the
 * defaults with the properties file under the monitor conf directory and fills the public static
 * fields; the list helpers and machineMysqlDump then read those fields. Because machineMysqlDump
 * reads backupDbTables and the list helpers read backupProp, getBackupProp must run first.
 * exportDataToCsv is independent of the properties and writes one or more CSV files per table.
 */
package weaver.monitor.rule.common.backup;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ReUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.TableFieldCheckUtil;
import weaver.monitor.util.UtilShell;

public class EmonitorBackupCommon {

    private static Logger logger = Logger.getLogger(LoggerType.BACKUP_MONITOR_LOGGER);

    /**
     * Joined with commas to form the default backup.db.tables value, which getBackupProp later
     * unions with any configured tables.
     */
    public final static List<String> DEFAULT_BAK_TABLES = new ArrayList<String>() {{
        add("server_info");
        add("server_machine");
        add("machine_info");
        add("micro_server");
        add("merge_module");
        add("monitor_version");
        add("monitoragent");
        add("server_install_task");
        add("server_install");
        add("around_server");
        add("up_backuprecord");
        add("up_dbinforelation");
        add("up_ecologyuplist");
        add("up_microserviceversion");
        add("up_package_file");
        add("up_package_file_detail");
        add("up_process");
        add("up_script");
        add("up_scriptmatch");
        add("up_server_info");
        add("up_sqlexclude");
        add("up_sqlexecutecache");
        add("up_sqlexecutelog");
        add("up_sqlfile");
        add("up_sqlfileloginfo");
        add("up_sqlfilematch");
        add("up_sqlfilerelation");
        add("up_task");
        add("up_upgrade");
        add("up_upgrade_report");
        add("upgrade_edit_detail");
        add("upgrade_package_check_rule");
        add("upload_file_record");
        add("monitor_version_logs");
        add("system_node");
        add("system_area");
        add("system_info");
        add("system_node_priority");
        add("system_relation");
        add("monitor_log");
        add("cloudup_ecologyuplist");
        add("sql_file_log_info");
        add("server_install_info");
        add("server_install_config");
        add("server_config_info_history");
        add("operation_step");
        add("micro_server_detail");
        add("connection_db");
        add("secondev_config");
        add("secondev_check_white");
        add("global_config");
        add("server_install_db_info");
    }};

    /**
     * Paths relative to the monitor directory; getFileList resolves each one and drops any that do
     * not exist.
     */
    public final static List<String> DEFAULT_BAK_FILES = new ArrayList<String>() {{
        add("app/upgradeCenter");
        add("versionupgrade");
        add("package");
        add("app/config");
    }};

    /**
     * Resolved once at class load, so a change to the monitor conf location after that is not
     * seen.
     */
    public static String backupConfig = new File(RuntimeUtil.getMonitorConf(), "emonitor-backup.properties").getAbsolutePath();
    public final static String BACKUP_ENABLE = "backup.enable";
    public final static String BACKUP_OTHER_MACHINE_ENABLE = "backup.other.machine.enable";
    public final static String BACKUP_OTHER_MACHINE_IP = "backup.other.machine.ip";

    public final static String BACKUP_DB_ENABLE = "backup.db.enable";
    public final static String BACKUP_DB_TABLES = "backup.db.tables";
    public final static String BACKUP_FILE_ENABLE = "backup.file.enable";
    public final static String BACKUP_CYCLE = "backup.cycle";
    public final static String BACKUP_TIME = "backup.time";
    public final static String BACKUP_PATH = "backup.path";

    public final static String BACKUP_DB_NUM = "backup.db.num";
    public final static String BACKUP_FILE_NUM = "backup.file.num";
    public final static String BACKUP_FILE_LIST = "backup.file.list";
    public final static String BACKUP_FILTER_LIST = "backup.filter.list";
    public final static String BACKUP_ATTACH_LIST = "backup.attach.list";
    public final static String BACKUP_LAST_TIME = "backup.last.time";
    public final static String BACKUP_FILE_START = "E_MONITOR_BAK_";
    public final static String BACKUP_FILE_END = ".zip";
    public final static String E10_INSTALL_WES_MARK = "";

    /**
     * Defaults used when the properties file is missing and as the base that configured values
     * overwrite. backup.path defaults to a sibling of the monitor directory: with a monitor path
     * of /opt/em it becomes /opt/e-monitor-backup.
     */
    public final static Properties BACKUP_DEFAULT_PROP = new Properties() {{
        setProperty(BACKUP_ENABLE, "1");
        setProperty(BACKUP_OTHER_MACHINE_ENABLE, "0");
        setProperty(BACKUP_DB_ENABLE, "1");
        setProperty(BACKUP_DB_TABLES, String.join(",", EmonitorBackupCommon.DEFAULT_BAK_TABLES));
        setProperty(BACKUP_FILE_ENABLE, "1");
        setProperty(BACKUP_CYCLE, "1d");
        setProperty(BACKUP_TIME, "02:00");
        setProperty(BACKUP_PATH, new File(new File(RuntimeUtil.getMonitorPath()).getParentFile().getAbsolutePath(), "e-monitor-backup").getAbsolutePath());
        setProperty(BACKUP_DB_NUM, "7");
        setProperty(BACKUP_FILE_LIST, String.join(",", EmonitorBackupCommon.DEFAULT_BAK_FILES));
        setProperty(BACKUP_FILE_NUM, "1");
        setProperty(BACKUP_FILTER_LIST, "ansible,bin,conf,copyFile,db,docker,ecology.*,e-monitor-robot," +
                "filetmp,jdk,lib,license,logs,mydata," +
                "mydata_3308_20210628.tar.gz,mylog,mylog_3308_20210628.tar.gz,mysql," +
                "mysql_20210628.tar.xz,package/weaver-im-install,package/logs," +
                "app/upgradecenter/uplog,app/upgradecenter/sysupgradelog," +
                "app/log,app/download,app/data,app/arthas,app/asmAgent,app/build,app/cmd,app/common-table-check," +
                "app/scanned,app/static,app/updateAgent,app/updateMaster," +
                "app/updateMasterAndAgent,migration,WEB-INF,weaver_mysql.tar,${sys:webapp.root}," +
                "versionupgrade/historypackage");
        setProperty(BACKUP_ATTACH_LIST, "");
        setProperty(BACKUP_LAST_TIME, "");
    }};

    /**
     * Every field here except nowTime is assigned by getBackupProp; until it runs they hold Java
     * defaults (null, false, 0).
     */
    public static Properties backupProp;
    public static boolean backupEnable;
    public static boolean backupOtherMachineEnable;
    public static String backupOtherMachineIp;
    public static boolean backupDbEnable;
    public static String backupDbTables;
    public static boolean backupFileEnable;
    public static String backupCycle;
    public static String backupTime;
    public static String backupPath;
    public static int backupDbNum;
    public static int backupFileNum;
    public static String backupLastTime;
    public static List<String> fileList;
    public static List<String> filterList;
    public static List<String> attachList;
    public static String nowTime;

    /**
     * Rewrites two keys in an existing properties file and does nothing when the file is absent.
     * Each key has its own try block, so a failure on the first key is logged and the second is
     * still written.
     */
    public static void initUpdateProp() {
        try {
            File backupConfigFile = new File(backupConfig);
            if (backupConfigFile.exists()) {
                PropUtil.putSafeProperties(backupConfigFile.getAbsolutePath(), BACKUP_OTHER_MACHINE_ENABLE, "0");
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            File backupConfigFile = new File(backupConfig);
            if (backupConfigFile.exists()) {
                PropUtil.putSafeProperties(backupConfigFile.getAbsolutePath(), BACKUP_ATTACH_LIST, "");
            }
        } catch (Exception e) {
            logger.error("", e);
        }

    }


    /**
     * Loads the effective configuration and derives every typed static field from it; a missing
     * file is created and filled with the defaults.
     */
    public static void getBackupProp() {
        // This aliases the default Properties object rather than copying it, so merged values
        // overwrite the defaults themselves and a later call merges against the previous result.
        EmonitorBackupCommon.backupProp = BACKUP_DEFAULT_PROP;
        File backupConfigFile = new File(EmonitorBackupCommon.backupConfig);
        if (!backupConfigFile.exists()) {
            try {
                backupConfigFile.createNewFile();
                PropUtil.writeProperties(EmonitorBackupCommon.backupConfig, EmonitorBackupCommon.backupProp);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            Properties realProp = PropUtil.getProperties(backupConfigFile);
            // Only keys present in the defaults are considered: keys in the file that have no
            // default are ignored, and defaults missing from the file are kept.
            for (Object key : EmonitorBackupCommon.backupProp.keySet()) {
                String keyst = (String) key;
                if (realProp.getProperty(keyst) != null) {
                    // The filter and table lists are unioned instead of replaced, so configured
                    // entries can add to the defaults but never remove them. With defaults "a,b"
                    // and file "b,c" the result is a, b and c, once each, in HashSet order rather
                    // than file order.
                    if (keyst.equals(BACKUP_FILTER_LIST) || keyst.equals(BACKUP_DB_TABLES)) {
                        Set<String> defs = new HashSet<>(Arrays.asList(EmonitorBackupCommon.backupProp.getProperty(keyst).split(",")));
                        defs.addAll(new HashSet<>(Arrays.asList(realProp.getProperty(keyst).split(","))));
                        EmonitorBackupCommon.backupProp.setProperty(keyst, String.join(",", defs));
                    } else if (keyst.equals(EmonitorBackupCommon.BACKUP_PATH)) {
                        // The raw configured value is stored first because getBackupPath reads it
                        // from backupProp; the resolved absolute path then replaces it.
                        EmonitorBackupCommon.backupProp.setProperty(keyst, realProp.getProperty(keyst));
                        EmonitorBackupCommon.backupProp.setProperty(keyst, getBackupPath());
                    } else {
                        EmonitorBackupCommon.backupProp.setProperty(keyst, realProp.getProperty(keyst));
                    }
                } else {
                    // A missing last-time entry is forced to empty; every other key missing from
                    // the file keeps its default.
                    if (keyst.equals(EmonitorBackupCommon.BACKUP_LAST_TIME)) {
                        EmonitorBackupCommon.backupProp.setProperty(keyst, "");
                    }
                }
            }
        }
        EmonitorBackupCommon.fileList = getFileList();
        EmonitorBackupCommon.filterList = getFilterList();
        EmonitorBackupCommon.attachList = getAttachList();
        EmonitorBackupCommon.backupPath = getBackupPath();
        // Integer.parseInt throws NumberFormatException when the configured count is not a plain
        // integer, and the method aborts before the remaining fields are set.
        EmonitorBackupCommon.backupDbNum = Integer.parseInt(EmonitorBackupCommon.backupProp.getProperty(EmonitorBackupCommon.BACKUP_DB_NUM));
        EmonitorBackupCommon.backupFileNum = Integer.parseInt(EmonitorBackupCommon.backupProp.getProperty(EmonitorBackupCommon.BACKUP_FILE_NUM));
        // Only the exact string "1" enables a flag; any other value, including "true", disables
        // it.
        EmonitorBackupCommon.backupEnable = EmonitorBackupCommon.backupProp.getProperty(BACKUP_ENABLE).equals("1");
        EmonitorBackupCommon.backupOtherMachineEnable = EmonitorBackupCommon.backupProp.getProperty(BACKUP_OTHER_MACHINE_ENABLE).equals("1");
        EmonitorBackupCommon.backupOtherMachineIp = EmonitorBackupCommon.backupProp.getProperty(BACKUP_OTHER_MACHINE_IP);
        EmonitorBackupCommon.backupDbEnable = EmonitorBackupCommon.backupProp.getProperty(BACKUP_DB_ENABLE).equals("1");
        EmonitorBackupCommon.backupDbTables = EmonitorBackupCommon.backupProp.getProperty(BACKUP_DB_TABLES);
        EmonitorBackupCommon.backupFileEnable = EmonitorBackupCommon.backupProp.getProperty(BACKUP_FILE_ENABLE).equals("1");
        EmonitorBackupCommon.backupCycle = EmonitorBackupCommon.backupProp.getProperty(BACKUP_CYCLE);
        EmonitorBackupCommon.backupTime = EmonitorBackupCommon.backupProp.getProperty(BACKUP_TIME);
        EmonitorBackupCommon.backupLastTime = EmonitorBackupCommon.backupProp.getProperty(BACKUP_LAST_TIME);
    }

    /**
     * Paths that start with "../" are resolved against the monitor directory one segment at a
     * time. With monitor path /opt/em and "../bak/x", the segments give /opt, then /opt/bak, then
     * /opt/bak/x. Any other value, relative or absolute, goes through File.getAbsolutePath.
     */
    private static String getBackupPath() {
        if (EmonitorBackupCommon.backupProp.getProperty(BACKUP_PATH).startsWith("../")) {
            File backupFile = new File(RuntimeUtil.getMonitorPath());
            for (String grad : EmonitorBackupCommon.backupProp.getProperty(BACKUP_PATH).split("/")) {
                if (grad.equals("..")) {
                    backupFile = backupFile.getParentFile();
                } else {
                    backupFile = new File(backupFile.getAbsolutePath(), grad);
                }
            }
            return backupFile.getAbsolutePath();
        } else {
            return new File(EmonitorBackupCommon.backupProp.getProperty(BACKUP_PATH)).getAbsolutePath();
        }
    }

    private static List<String> getAttachList() {

        // Comma-separated entries; blank ones, including the result of splitting an empty value,
        // are skipped.
        List<String> temp = new ArrayList<>(Arrays.asList(EmonitorBackupCommon.backupProp.getProperty(BACKUP_ATTACH_LIST).split(",")));
        List<String> rs = new ArrayList<>();
        for (String attachPath : temp) {
            if (StringUtils.isBlank(attachPath)) continue;
            if (attachPath.equals(E10_INSTALL_WES_MARK)) {
                for (File parentFile : Objects.requireNonNull(new File(RuntimeUtil.getMonitorPath()).getParentFile().listFiles())) {
                    if (parentFile.getName().startsWith("Ecology") && parentFile.getName().endsWith(".wes")) {
                        rs.add(parentFile.getAbsolutePath());
                    }
                }
            } else {
                // Each remaining entry is taken as relative to the monitor directory and added
                // whether or not it exists.
                rs.add(new File(RuntimeUtil.getMonitorPath(), attachPath).getAbsolutePath());
            }
        }
        return rs;
    }


    private static List<String> getFileList() {
        List<String> temp = new ArrayList<>(Arrays.asList(EmonitorBackupCommon.backupProp.getProperty(BACKUP_FILE_LIST).split(",")));
        File parentFile = new File(RuntimeUtil.getMonitorPath());
        // Each entry becomes an absolute path under the monitor directory, and entries that do not
        // exist on disk are dropped, so the result may be shorter than the configured list.
        return temp.stream().map(f -> new File(parentFile.getAbsolutePath(), f)).filter(File::exists).map(File::getAbsolutePath).collect(Collectors.toList());
    }


    /**
     * Runs the backup_tables.sh script from the cmd directory through sh, passing the comma-joined
     * table list from backupDbTables and the target directory as arguments, followed by the
     * bundled mysqldump binary path. Depends on getBackupProp having set backupDbTables.
     */
    public static void machineMysqlDump(String dbBakPath) {
        String dbPassword = "CHANGE_ME_DB_PASSWORD";
        List<String> cmds = new ArrayList<>();
        cmds.add("sh");
        cmds.add(new File(RuntimeUtil.getCmdPath(), "backup_tables.sh").getAbsolutePath());
        cmds.add("3308");
        cmds.add("root");
        cmds.add(dbPassword);
        cmds.add("weaverops");
        cmds.add(EmonitorBackupCommon.backupDbTables);
        cmds.add(dbBakPath);
        cmds.add(new File(RuntimeUtil.getMonitorPath(), "mysql/base/bin/mysqldump").getAbsolutePath());
        // The command runs before anything is logged, so the log lines appear only after the
        // script has returned.
        String rs = UtilShell.getInstance().doLinuxShell(cmds, null, "\\n", 3600000L, "backup_monitor");
        // the database password is masked before the command line is logged
        logger.info("[运维平台备份]:备份数据库脚本执行命令:{}", String.join(" ", cmds).replace(dbPassword, "******"));
        logger.info("[运维平台备份]:备份数据库脚本执行结果:{}", rs);
    }


    /**
     * Builds the absolute paths to exclude from the file backup. Regex entries expand to matching
     * siblings, and docker entries plus older version-upgrade backup records are added as well.
     * Duplicates are not removed.
     */
    private static List<String> getFilterList() {
        List<String> temp = new ArrayList<>(Arrays.asList(EmonitorBackupCommon.backupProp.getProperty(EmonitorBackupCommon.BACKUP_FILTER_LIST).split(",")));
        List<String> rs = new ArrayList<>();
        for (String filterPath : temp) {
            // An entry containing ".*" is treated as a regex over the names in its parent
            // directory. For "app/x.*" that directory is <monitor>/app. ReUtil.contains matches
            // anywhere in the name, so "ecology.*" matches both "ecology" and "old_ecology_bak".
            if (filterPath.contains(".*")) {
                File parentFile = new File(RuntimeUtil.getMonitorPath());
                if (filterPath.contains("/")) {
                    parentFile = new File(RuntimeUtil.getMonitorPath(), filterPath.substring(0, filterPath.lastIndexOf("/")));
                }
                if (parentFile.isDirectory()) {
                    rs.addAll(Arrays.stream(Objects.requireNonNull(parentFile.listFiles())).filter(file -> ReUtil.contains(filterPath, file.getName())).map(File::getAbsolutePath).collect(Collectors.toList()));
                }
            }
            // The literal entry is added even when it was used as a pattern, so the result can
            // hold a path with ".*" in it.
            rs.add(new File(RuntimeUtil.getMonitorPath(), filterPath).getAbsolutePath());
        }
        rs.add(new File(RuntimeUtil.getMonitorPath(), "docker/volumes").getAbsolutePath());
        // Top-level entries whose names contain "docker" are excluded as well; requireNonNull
        // throws if the monitor directory cannot be listed.
        for (File file : Objects.requireNonNull(new File(RuntimeUtil.getMonitorPath()).listFiles())) {
            if (file.getName().contains("docker")) {
                rs.add(file.getAbsolutePath());
            }
        }
        // For each record entry, the group is every entry whose name starts with that entry's
        // name. The newest in the group is kept and the others are excluded. With "srv", "srv_1"
        // and "srv_2", where "srv_2" is newest, the group for "srv" excludes "srv" and "srv_1".
        try {
            File versionupgrade_bakRecord_path = new File(RuntimeUtil.getMonitorPath(), "/versionupgrade/bakRecord");
            if (versionupgrade_bakRecord_path.exists()) {
                File[] serverDirFiles = versionupgrade_bakRecord_path.listFiles();
                if (serverDirFiles != null) {
                    for (File serverDirFile : serverDirFiles) {
                        FileFilter filter = pathname -> pathname.getName().startsWith(serverDirFile.getName());
                        File newestFile = getNewestFile(versionupgrade_bakRecord_path, filter);
                        if (newestFile != null) {
                            for (File dirFile : serverDirFiles) {
                                if (filter.accept(dirFile) && !dirFile.getAbsolutePath().equals(newestFile.getAbsolutePath())) {
                                    rs.add(dirFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure here is only printed to stderr; the paths collected so far are still
            // returned.
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Returns null when the folder is not a listable directory or no entry passes the filter.
     * Ties on lastModified keep the earlier entry.
     */
    private static File getNewestFile(File folder, FileFilter fileFilter) {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        File newestFile = null;
        for (File file : files) {
            if (fileFilter.accept(file) && (newestFile == null || file.lastModified() > newestFile.lastModified())) {
                newestFile = file;
            }
        }
        return newestFile;
    }

    /**
     * Writes every listed table to UTF-8 CSV files in dbBakPath, each with a header row of column
     * names. A table that fails is logged and skipped, and the export continues with the next one.
     */
    public static void exportDataToCsv(String dbBakPath, List<String> tables, JdbcTemplate jdbcTemplate) {
        for (String table : tables) {
            try {
                boolean isMysql = JdbcTemplateUtil.DataBaseName.isMysql();
                // Only on MySQL is the column lookup limited to the weaverops schema; elsewhere it
                // matches the table name in any schema.
                String metaSql = "SELECT column_name FROM information_schema.columns where " + (isMysql ? "table_schema='weaverops' and" : "") + " table_name=?";

                List<Map<String, Object>> columnNameMaps = jdbcTemplate.queryForList(metaSql, table);

                List<String> columnNames = columnNameMaps.stream().map(m -> (String) m.get("column_name")).collect(Collectors.toList());
                // The name is checked before it is concatenated into the count and select
                // statements, since those cannot bind it as a parameter.
                TableFieldCheckUtil.checkTableOrFieldName(table);
                long count = (Long) jdbcTemplate.queryForObject("select count(*) from " + table, Long.class);
                // Tables above 10000 rows are paged into files named table_start_end. With 25000
                // rows the files are _0_10000, _10000_20000 and _20000_30000, and the last holds
                // 5000 rows because the end bound is not capped at the count.
                if (count > 10000) {
                    for (long pointer = 0; pointer < count; pointer += 10000) {
                        long pointerTmp = pointer + 10000;
                        try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + "_" + pointer + "_" + pointerTmp + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                            writer.write(new String[][]{
                                    columnNames.toArray(new String[0])
                            });
                            // LIMIT offset,count: each file holds one page of 10000 rows
                            List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table + " limit " + pointer + "," + 10000);
                            // Values follow the header's column order. A null or missing value
                            // becomes an empty string, and every other value is written via
                            // String.valueOf.
                            data.forEach(map -> {
                                writer.write(new String[][]{
                                        columnNames.stream().map(columnName -> map.get(columnName) == null ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])
                                });
                            });
                        } catch (Exception e) {
                            // A failed page is printed and skipped; later pages of the same table
                            // are still written.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Small tables go to a single file named after the table, and all rows are
                    // loaded in one query.
                    try (CsvWriter writer = CsvUtil.getWriter(new File(dbBakPath, table + ".csv").getAbsolutePath(), CharsetUtil.CHARSET_UTF_8)) {
                        writer.write(new String[][]{
                                columnNames.toArray(new String[0])
                        });
                        List<Map<String, Object>> data = jdbcTemplate.queryForList("select * from " + table);
                        data.forEach(map -> {
                            writer.write(new String[][]{
                                    columnNames.stream().map(columnName -> map.get(columnName) == null ? "" : String.valueOf(map.get(columnName))).collect(Collectors.toList()).toArray(new String[0])
                            });
                        });
                    } catch (Exception e) {
                        // A failure writing this file is printed only, so the outer catch and its
                        // logger are not reached for it.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }


}
