package weaver.monitor.rule.common.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * 微服务中间件的目录与名称。
 */
public class ServerNameUtil {

    private static final String SERVER_NAME = "E10";

    /**
     * E10 微服务所在节点的目录，即安装路径中服务目录（InstallConstant.SERVERPATH）的上一级；
     * 如 /opt/weaver/ecology/weaver-xxx 得到 /opt/weaver。安装路径不在服务目录下时原样返回，为空时返回""。
     */
    public static String getE10ServerInstallPath(String installPath) {
        if (StringUtils.isBlank(installPath)) {
            return "";
        }
        String path = installPath.replace("\\", "/");
        String segment = "/" + InstallConstant.SERVERPATH;
        int index = path.indexOf(segment + "/");
        if (index < 0 && path.endsWith(segment)) {
            index = path.length() - segment.length();
        }
        return index < 0 ? installPath : path.substring(0, index);
    }

    /**
     * 第 index 种微服务中间件的名称：E10、E10_1、E10_2……
     */
    public static String getServerNameByIndex(int index) {
        return index == 0 ? SERVER_NAME : SERVER_NAME + "_" + index;
    }
}
