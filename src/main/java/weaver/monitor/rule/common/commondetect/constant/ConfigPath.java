package weaver.monitor.rule.common.commondetect.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 平台根目录下的设置文件与工作目录。目录以分隔符结尾，调用方直接拼接文件名。
 * <ul>
 * <li>app/config/：可修改的设置文件（param.properties 等），随平台备份</li>
 * <li>app/upgradeCenter/：升级中心；versionupgrade/：版本升级的工作目录</li>
 * <li>docker/：镜像制作（Dockerfile、镜像、镜像地址日志、git 推送目录）</li>
 * <li>log/biz/：业务日志</li>
 * </ul>
 */
public class ConfigPath {

    public static final String EMONITOR_ROOT_PATH = RuntimeUtil.getMonitorPath() + File.separator;

    public static final String CONFIG_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "config" + File.separator;

    /**
     * 平台参数：disableNacos、enableConfigEncryption、mode、nameSpace、username、password、configPush、isCloud、
     * closeServerEncodingCheck，以及网关配置文件名对应的 md5
     */
    public static final String PARAM_PATH = CONFIG_PATH + "param.properties";

    /**
     * 镜像制作设置：imageRepository、imagePrefix、isIntegrated 等
     */
    public static final String DOCKER_CONFIG_PATH = CONFIG_PATH + "docker.properties";

    /**
     * 系统备份设置：lastBackupTime、maxOccupiedSpace、共享存储等
     */
    public static final String ECOLOGY_BACKUP_PATH = CONFIG_PATH + "ecologyBackup.properties";

    /**
     * 公共检测设置：enable、contact.database.&lt;类型&gt;、contact.database、contact.default
     */
    public static final String COMMON_DET_CONFIG = CONFIG_PATH + "commonDetect.properties";

    /**
     * 配置中心的系统参数，升级配置注释中的条件按它取值
     */
    public static final String CONFIG_CENTER_SYSTEM_FILE = CONFIG_PATH + "configcenter.properties";

    public static final String UPGRADE_CENTER_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "upgradeCenter" + File.separator;

    /**
     * 升级中心设置：containerType（docker、k8s 或 no-container）、checkSharding
     */
    public static final String UPGRADE_SETTING = UPGRADE_CENTER_PATH + "config" + File.separator + "upgradeSetting.properties";

    public static final String VERSIONUPGRADE_PATH = EMONITOR_ROOT_PATH + "versionupgrade" + File.separator;

    /**
     * 历次配置推送的记录，每次一个子目录
     */
    public static final String HISTORY_CONFIG_PATH = VERSIONUPGRADE_PATH + "historyConfig" + File.separator;

    /**
     * 容器镜像中服务的安装目录
     */
    public static final String DOCKER_SERVER_PATH = VERSIONUPGRADE_PATH + "dockerserver" + File.separator + "ecology" + File.separator;

    public static final String TEMP_DIR_PATH = EMONITOR_ROOT_PATH + "tempDir" + File.separator;

    private static final String DOCKER_PATH = EMONITOR_ROOT_PATH + "docker" + File.separator;

    public static final String DOCKER_FILE_PATH = DOCKER_PATH + "dockerfile" + File.separator;

    public static final String DOCKER_IMAGE_PATH = DOCKER_PATH + "image" + File.separator;

    public static final String DOCKER_URL_PATH = DOCKER_PATH + "dockerurl" + File.separator;

    public static final String GIT_PUSH = DOCKER_PATH + "gitPush" + File.separator;

    /**
     * 镜像制作用的附加文件，如 imConfig/im.conf、imConfig/supervisord.conf
     */
    public static final String EXTRA_PATH = DOCKER_PATH + "extra" + File.separator;

    /**
     * 检测镜像仓库用的 hello-world.tar 所在目录
     */
    public static final String IMAGE_TAR_PATH = DOCKER_PATH + "imageTar" + File.separator;

    /**
     * 打 war 包用的 jar 命令：运行平台的 JDK 中的 jar
     */
    public static final String JDK_JAR_PATH = new File(System.getProperty("java.home"), "bin" + File.separator + "jar").getAbsolutePath();

    public static final String BIZ_LOG = EMONITOR_ROOT_PATH + "log" + File.separator + "biz" + File.separator;

    /**
     * 平台执行的系统命令的输出
     */
    public static final String COMMAND_STANDARD_OUTPUT = BIZ_LOG + "command.log";
}
