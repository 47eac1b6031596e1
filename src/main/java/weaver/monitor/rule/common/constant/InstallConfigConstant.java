/*
 * Holds the paths of the installer's config files, all built as InstallConstant.PACKAGE_PATH +
 * "config" + the platform separator + a file name, plus the string key names used for install
 * settings. Only install.properties is read or written here: getValue reads one key from it
 * through PropUtil. The single-pair putVaue turns away null values, logging and returning false,
 * and otherwise wraps the pair in a one-entry map. It then hands that map to the map overload, so
 * every write goes through the same PropUtil.putSafeObjectProperties call on INSTALL_CONFIG_PATH.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

public class InstallConfigConstant {

    /**
     * Concatenation inserts no separator between PACKAGE_PATH and "config", so PACKAGE_PATH must
     * already end with one. On Windows File.separator is a backslash, so the tail becomes
     * config\install.properties; on Linux it becomes config/install.properties.
     */
    public static final String INSTALL_CONFIG_PATH = InstallConstant.PACKAGE_PATH+"config"+File.separator+"install.properties";

    public static final String INSTALL_ADD_CONFIG = InstallConstant.PACKAGE_PATH+"config"+File.separator+"add.properties";
    
    public static final String AROUND_DEPLOY_CONFIG_PATH = InstallConstant.PACKAGE_PATH+"config"+File.separator+"aroundDeploy.properties";

    public static final String SERVER_DEPLOY_CONFIG_PATH = InstallConstant.PACKAGE_PATH+"config"+File.separator+"serverDeploy.properties";

    public static final String SERVER_MEMORY_CONFIG_PATH = InstallConstant.PACKAGE_PATH+"config"+File.separator+"serverMemory.properties";

    public static final String IP_MAPPING = InstallConstant.PACKAGE_PATH+"config"+File.separator+"ipMapping.properties";

    public static final String IP_V6_MAPPING = InstallConstant.PACKAGE_PATH+"config"+File.separator+"ipv6Mapping.properties";

    public static final String UPDATE_IPV6 = InstallConstant.PACKAGE_PATH+"config"+File.separator+"updateIpv6.properties";

    public static final String EB_MAPPING = InstallConstant.PACKAGE_PATH+"config"+File.separator+"ebMapping.properties";

    //JDK17的JVM参数定义
    public static final String JDK17_JVM_ARGS = InstallConstant.PACKAGE_PATH+"config"+File.separator+"jdk17_Jvm_Args.txt";

    /**
     * Unlike the neighbouring .properties and .txt paths, this one points at a JSON file, so it
     * cannot be read through getValue or PropUtil's property lookups.
     */
    public static final String DBTYPE_INFO_PATH = InstallConstant.PACKAGE_PATH+"config"+File.separator+"dbTypeInfo.json";

    //安装类型
    public static final String INSTALL_TYPE = "intall.type";

    //部署
    public static final String DEPLOY = "deploy";

    //安装服务器名称
    public static final String INSTALL_SERVER_NAME = "installServerName";

    /**
     * Each value from here down is a plain string key, so changing a value changes which entry
     * already-written config files resolve to, while renaming the Java constant changes nothing on
     * disk.
     */
    public static final String IS_CONTAINER = "isContainer";

    public static final String CHECKELK = "checkELK";

    public static final String E10_INSTALL_PATH = "e10_install_path";

    public static final String NFSPATH = "nfsPath";

    public static final String NEEDCURRENTDB = "needCurrentDb";

    /**
     * Some keys are dotted (nacos.mysql.host, master.dbId, local.push) and others camelCase; the
     * stored key must match the value exactly as written.
     */
    public static final String NACOS_MYSQL_HOST = "nacos.mysql.host";


    public static final String TENANTKEY = "tenantKey";

    public static final String IGNOREERROR = "ignoreError";

    public static final String STOPONERROR = "stopOnError";

    public static final String CHECK_CONN = "checkConn";

    public static final String FULLSCRIPT = "fullScript";

    public static final String MASTER_DBID = "master.dbId";

    public static final String USE_EXSIT_JDK = "use_exsit_jdk";

    public static final String IS_CHECK_JDK = "is_check_jdk";

    public static final String CHECKMEM = "checkMem";

    public static final String IS_CHECK_DISK = "isCheckDisk";

    public static final String NEED_DISK_SPACE_MASTER = "needDiskSpaceMaster";

    public static final String NEED_DISK_SPACE_ROBOT = "needDiskSpaceRobot";

    public static final String NEED_STRENGTH_PASSWORD = "needStrengthPassword";

    public static final String LOCAL_PUSH = "local.push";

    public static final String NACOS_PUSH = "nacos.push";

    /**
     * Only the key name is held here, in upper case; the secret value itself would live in
     * whatever file uses this key.
     */
    public static final String WEAVER_IM_DRIVER_SECRET = "WEAVER_IM_DRIVER_SECRET";

    public static final String IS_CLEAR_MERGE = "isClearMerge";

    public static final String SKIP_MERGE = "skipMerge";

    public static final String NEED_TOTAL_MEM = "needTotalMem";

    public static final String E10_MIN_MEM = "minMem";

    public static final String USE_AUTO_MYSQL = "useAutoMysql";

    public static final String EXCUTE_AUTO_MYSQL = "excuteAutoMysql";

    public static final String CHECK_DB_PROP = "checkDbProp";

    public static final String OPEN_QUICK = "openQuick";

    public static final String DB_TYPE = "dbType";

    public static final String CHECK_NACOS = "checkNacos";

    /**
     * This key is upper-case with underscores, unlike most of its neighbours, and has to be looked
     * up in exactly that form.
     */
    public static final String CHECK_MONITOR_VERSION = "CHECK_MONITOR_VERSION";

    public static final String OS = "os";

    public static final String CONFIG_CENTER = "configCenter";

    public static final String REGISTER_CENTER = "registerCenter";

    public static final String FRAMEWORK = "framework";

    public static final String SQL_THREADS = "sqlThreads";

    //数据库模式
    public static final String DB_MODE = "dbMode";

    public static final String DB_IP = "dbIp";

    public static final String DB_PORT = "dbPort";

    public static final String DB_SERVICE = "dbService";

    public static final String DB_INFO = "dbInfo";

    public static final String SERVER_INFO = "serverInfo";

    //服务全部启动
    public static final String SERVER_START_ALL = "serverStartAll";
    /**
     * The constants on these lines sit without blank lines between them but are independent keys;
     * their order has no effect.
     */
    public static final String NEW_INSTALL = "newInstall";
    public static final String OPEN_OTHER_MODE = "openOtherInstallMode";
    public static final String PROTOCOL_AND_IP = "protocolAndIp";
    public static final String HOST = "host";
    public static final String MYSQL_IP = "mysqlIp";
    public static final String MYSQL_INSTALL_PATH = "mysqlInstallPath";
    public static final String ALLOW_ADD_INSTALL_EXIST_SERVER = "allowAddInstallExistServer";
    public static final String AROUND_CONTAINER = "aroundContainer";

    public static final String CLEAN_FILES = "cleanFiles";

    public static final String NACOS_NAMESPACE = "nacos_namespace";

    public static final String AUTO_INSTALL = "autoInstall";

    public static final String SYSTEMADM_ININIT = "systemAdminInit";

    public static final String INIT_TENANTUSER = "initTenantUser";

    public static final String CHECK_ENCODE = "checkEncode";

    public static final String CHECK_UNZIP = "checkUzip";

    public static final String CHECK_TAR = "checkTar";

    public static final String CHECK_TIMEZONE = "checkTimezone";

    public static final String LEVELDB_DEPLOY_MODE = "leveldbDeployMode";

    public static final String CHECK_ELK_MACHINE = "checkELKMachine";

    public static final String LAST_MIGRATION_TASK_ID = "lastMigrationTaskId";

    /**
     * The file is read again through PropUtil on every call, and nothing is cached in this class,
     * so a value written by putVaue can be seen by the next getValue only if PropUtil reads the
     * file again.
     */
    public static String getValue(String key){
        return PropUtil.getProperties(INSTALL_CONFIG_PATH,key);
    }

    /**
     * Null is refused here because a HashMap would otherwise accept it and pass it on to PropUtil.
     * For example, putVaue("dbType", null) returns false and logs "dbType的值为null，跳过设置" under the
     * "installConfig" category without touching the file.
     */
    public static boolean putVaue(String key,Object value) {
        if (value == null) {
            LogUtil.writeLog("installConfig", "", key+"的值为null，跳过设置");
            return false;
        }
        // A single-entry map lets the one-key path reuse the map overload, so both overloads share
        // one write routine.
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return putVaue(map);
    }

    /**
     * Unlike the single-pair form, this overload does no null check of its own: any null entries
     * in the map go straight to PropUtil, and the boolean result is whatever
     * putSafeObjectProperties returns.
     */
    public static boolean putVaue(Map<String, Object> map) {
        return PropUtil.putSafeObjectProperties(INSTALL_CONFIG_PATH,map);
    }

}
