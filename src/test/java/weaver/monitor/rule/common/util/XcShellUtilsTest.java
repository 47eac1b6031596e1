package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.entity.XcShellResult;

/**
 * SSH to this machine's sshd (account monitor / monitor of .ci/services) under other loopback addresses,
 * which are not the master's.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class XcShellUtilsTest {
    private static final String IP = "127.0.0.5";

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void loginRunAndSendFileOverSsh() throws Exception {
        ConnResult refused = XcShellUtils.loginAccount(IP, "monitor", 22, "d_wrong");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrmsg().startsWith("SSH登录失败"), refused.getErrmsg());
        assertFalse(XcShellUtils.loginAccount(IP, "monitor", 0, "monitor").isSuccess());

        assertTrue(XcShellUtils.loginAccount(IP, "monitor", 22, "monitor").isSuccess());
        assertEquals("monitor", XcShellUtils.doLinuxShellRemote(IP, "echo d_hi; whoami").split("\n")[1].trim());

        File source = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_ssh/a.txt");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), "d_sent");
        String dest = "/tmp/d_ssh_" + System.nanoTime();
        XcShellUtils.sendFileRemote(IP, source.getPath(), dest);
        assertEquals("d_sent", Files.readString(new File(dest, "a.txt").toPath()));
        assertTrue(XcShellUtils.isRemoteFileExist(IP, dest + "/a.txt"));
        assertEquals(6L, XcShellUtils.getFileSize(IP, dest + "/a.txt"));
        // a folder sent again over its earlier copy
        File sub = new File(source.getParentFile(), "sub");
        sub.mkdirs();
        Files.writeString(new File(sub, "b.txt").toPath(), "d_one");
        assertTrue(XcShellUtils.sendFileRemoteWithResult(IP, source.getParent(), dest).isSuccess());
        Files.writeString(new File(sub, "b.txt").toPath(), "d_two");
        assertTrue(XcShellUtils.sendFileRemoteWithResult(IP, source.getParent(), dest).isSuccess());
        assertEquals("d_two", Files.readString(new File(dest, "d_ssh/sub/b.txt").toPath()));

        jdbcTemplate.update("delete from machine_info where id='d_ssh'");
        jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,sort_order,enable) values ('d_ssh','d_ssh','Linux',?,92,'1')", IP);
        assertEquals("d_hi", XcShellUtils.doLinuxShellRemoteWithMachineId("d_ssh", "echo d_hi").trim());
    }

    /**
     * A local command that writes much to stderr ends
     */
    @Test
    void localCommandWithMuchStderr() {
        XcShellResult result = assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> XcShellUtils.doLinuxShell("head -c 200000 /dev/zero | tr '\\0' e >&2; echo d_done"));
        assertTrue(result.isSuccess());
        assertTrue(result.getResult().startsWith("d_done"));
    }

    /**
     * Without a login the credentials come from the ansible hosts file
     */
    @Test
    void credentialsFromTheHostsFile() throws Exception {
        File hosts = new File(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        Files.write(hosts.toPath(), "127.0.0.6 ansible_host=127.0.0.6 ansible_user='monitor' ansible_port='22' ansible_ssh_pass='monitor'\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertEquals("d_hosts", XcShellUtils.doLinuxShellRemote("127.0.0.6", "echo d_hosts").trim());
        assertEquals("monitor", XcShellUtils.whoAmI("127.0.0.6"));
    }
}
