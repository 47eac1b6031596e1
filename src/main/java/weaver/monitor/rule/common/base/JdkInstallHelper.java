package weaver.monitor.rule.common.base;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 信创环境添加服务器时准备 JDK：服务器上的 jdkHome 没有 bin/java 时，把运维平台所用的 JDK（设置 jdkPath）打包传过去解压到 jdkHome
 */
public class JdkInstallHelper {
    private static final Logger logger = Logger.getLogger(JdkInstallHelper.class);
    private static final String MARK = "xc_jdk";

    /**
     * @param jdkHome 服务器上的 JDK 目录，为空时与运维平台相同
     * @return 服务器上已有可用的 JDK
     */
    public boolean sendJdk(String ip, String jdkHome) {
        String localJdk = PlatformConfigHelper.jdkPath;
        String targetJdk = StringUtils.isBlank(jdkHome) ? localJdk : jdkHome;
        if (StringUtils.isBlank(targetJdk)) {
            logger.error("{}未指定jdk目录", ip);
            return false;
        }
        String java = new File(targetJdk, "bin/java").getPath();
        if (XcShellUtils.isRemoteFileExist(ip, java)) {
            return true;
        }
        if (StringUtils.isBlank(localJdk) || !new File(localJdk, "bin/java").exists()) {
            logger.error("运维平台jdk目录{}不可用，无法向{}发送jdk", localJdk, ip);
            return false;
        }
        File target = new File(targetJdk);
        File archive = new File(System.getProperty("java.io.tmpdir"), "e-monitor-jdk.tar.gz");
        XcShellUtils.doLinuxShellLocal("tar -czf " + quote(archive.getPath()) + " -C " + quote(new File(localJdk).getParent())
                + " " + quote(new File(localJdk).getName()), MARK);
        String remoteDir = target.getParent();
        if (!XcShellUtils.sendFileRemoteWithResult(ip, archive.getPath(), remoteDir, MARK).isSuccess()) {
            return false;
        }
        String remoteArchive = new File(remoteDir, archive.getName()).getPath();
        String extracted = new File(remoteDir, new File(localJdk).getName()).getPath();
        XcShellUtils.doLinuxShellRemote(ip, "tar -xzf " + quote(remoteArchive) + " -C " + quote(remoteDir)
                + (extracted.equals(target.getPath()) ? "" : " && mv " + quote(extracted) + " " + quote(target.getPath()))
                + " && chmod -R +x " + quote(new File(target, "bin").getPath()) + "; rm -f " + quote(remoteArchive), MARK);
        boolean sent = XcShellUtils.isRemoteFileExist(ip, java);
        logger.info("向{}发送jdk到{}：{}", ip, targetJdk, sent);
        return sent;
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
