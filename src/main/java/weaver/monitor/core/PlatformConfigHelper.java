package weaver.monitor.core;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;

/**
 * 运维平台的部署设置，类加载时从平台配置（conf/monitor.properties，见 MonitorConfig）读取一次：
 * <ul>
 * <li>midType / servicesMidType / robotMidType：平台、微服务、代理所用中间件（MidType 的命令标识，默认 tomcat；
 * 微服务、代理未设置时同平台）</li>
 * <li>monitorMidPath：平台所在中间件目录（含 startMonitor.sh 等，以分隔符结尾；默认平台根目录）；customMidPath：
 * 微服务中间件的自定义目录；jdkPath：执行中间件命令用的 JDK；usejdk：TAS 所用 JDK（jdk17 或空）</li>
 * <li>withAnsible、withsudo、withJar、OnetoMany、disableShell、newDeployType、useipv6：开关，1 或 true 为开；
 * priKeyPath：SSH 私钥</li>
 * </ul>
 */
public class PlatformConfigHelper {
    public static String midType = setting("midType", MidType.TOMCAT.getCmdSignal());
    private static final String servicesMidType = setting("servicesMidType", midType);
    private static final String robotMidType = setting("robotMidType", midType);

    public static MidType midTypeEnum = MidType.of(midType);
    public static MidType ServicesMidTypeEnum = MidType.of(servicesMidType);
    public static MidType robotmidTypeEnum = MidType.of(robotMidType);

    public static String monitorMidPath = setting("monitorMidPath", RuntimeUtil.getMonitorPath() + File.separator);
    private static final String customMidPath = setting("customMidPath", "");
    public static String jdkPath = setting("jdkPath", "");
    public static String usejdk = setting("usejdk", "");
    public static String priKeyPath = setting("priKeyPath", "");
    public static String useipv6 = flag("useipv6") ? "1" : "0";

    public static boolean withAnsible = flag("withAnsible");
    public static boolean withsudo = flag("withsudo");
    public static boolean withJar = flag("withJar");
    public static boolean OnetoMany = flag("OnetoMany");
    public static boolean disableShell = flag("disableShell");
    private static final boolean newDeployType = flag("newDeployType");
    /**
     * 代理的部署方式同平台
     */
    public static boolean newRobotDeployType = newDeployType;

    public static String ServicesMidType() {
        return servicesMidType;
    }

    public static String robotMidType() {
        return robotMidType;
    }

    public static String getCustomMidPath() {
        return customMidPath;
    }

    public static boolean isNewDeployType() {
        return newDeployType;
    }

    /**
     * 信创：平台使用国产中间件（非 Tomcat、非 fwcn）
     */
    public static boolean isXC() {
        return midTypeEnum != MidType.TOMCAT && midTypeEnum != MidType.FWCN;
    }

    public static boolean isTomcat() {
        return midTypeEnum == MidType.TOMCAT;
    }

    public static boolean isFwcn() {
        return midTypeEnum == MidType.FWCN;
    }

    public static boolean isBes() {
        return midTypeEnum == MidType.BES;
    }

    public static boolean isBes955() {
        return midTypeEnum == MidType.BES955;
    }

    public static boolean isPAS() {
        return midTypeEnum == MidType.PAS;
    }

    public static boolean isServicesTomcat() {
        return ServicesMidTypeEnum == MidType.TOMCAT;
    }

    public static boolean isServicesBes() {
        return ServicesMidTypeEnum == MidType.BES;
    }

    public static boolean isServicesBes955() {
        return ServicesMidTypeEnum == MidType.BES955;
    }

    public static boolean isServicesBes955cloud() {
        return ServicesMidTypeEnum == MidType.BES955Cloud;
    }

    public static boolean isServicesPAS() {
        return ServicesMidTypeEnum == MidType.PAS;
    }

    public static boolean isServicesTAS() {
        return ServicesMidTypeEnum == MidType.TAS;
    }

    public static boolean isRobotTomcat() {
        return robotmidTypeEnum == MidType.TOMCAT;
    }

    public static boolean isRobotFwcn() {
        return robotmidTypeEnum == MidType.FWCN;
    }

    public static boolean isRobotTongWeb() {
        return robotmidTypeEnum == MidType.TONGWEB;
    }

    public static boolean isRobotBes() {
        return robotmidTypeEnum == MidType.BES;
    }

    public static boolean isRobotBes955() {
        return robotmidTypeEnum == MidType.BES955;
    }

    public static boolean isRobotPAS() {
        return robotmidTypeEnum == MidType.PAS;
    }

    public static boolean isRobotAasV9() {
        return robotmidTypeEnum == MidType.AAS;
    }

    public static boolean isRobotAasV10() {
        return robotmidTypeEnum == MidType.APUSIC;
    }

    private static String setting(String key, String defaultValue) {
        String value = MonitorConfig.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private static boolean flag(String key) {
        String value = setting(key, "0");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
