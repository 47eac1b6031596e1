package weaver.monitor.rule.common.util;

import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.Session;

import cn.hutool.extra.ssh.JschUtil;
import cn.hutool.extra.ssh.Sftp;

/**
 * 以账号密码经 ssh 向服务器传送文件、执行脚本
 */
public class RemoteHandleUtil {

    private RemoteHandleUtil() {
    }

    /**
     * 把本机文件 src 传到服务器目录 destDir
     */
    public static void scpFile(String ip, String account, String password, String src, String destDir, String osType, Integer port) {
        Session session = JschUtil.openSession(ip, port, account, password);
        try (Sftp sftp = new Sftp(session)) {
            sftp.put(src, destDir);
        } finally {
            JschUtil.close(session);
        }
    }

    /**
     * 在服务器上执行脚本，Windows 上以 cmd /c 执行；返回输出
     */
    public static String execScript(String ip, String account, String password, Integer port, String osType, String script) {
        Session session = JschUtil.openSession(ip, port, account, password);
        try {
            String cmd = "windows".equalsIgnoreCase(osType) ? "cmd /c " + script : script;
            return JschUtil.exec(session, cmd, StandardCharsets.UTF_8);
        } finally {
            JschUtil.close(session);
        }
    }
}
