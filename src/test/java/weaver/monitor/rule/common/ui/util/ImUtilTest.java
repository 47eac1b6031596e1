package weaver.monitor.rule.common.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImUtilTest {
    private static final File SAVED_CONFIG = new File(RuntimeUtil.getWebAppRootPath(), "importantConfig");

    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
        InstallRecordFixture.jdbc().update("delete from connection_db where db_instance = 'c_im'");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void imPackageTakesTheSavedSettings() throws Exception {
        write(new File(SAVED_CONFIG, "fileConfig.properties"), "fileEnd=.conf,.sh\n");
        write(new File(SAVED_CONFIG, "imConfig.txt"), "WEAVER_IM_LOG=/data/log\n");
        File pkg = InstallRecordFixture.root("c_im_pkg");
        write(new File(pkg, "config/imConfig.txt"), "WEAVER_IM_LOG=/default/log\nWEAVER_IM_PORT=9000\n");
        write(new File(pkg, "etc/a.conf"), "p=WEAVER_IM_LOG:WEAVER_IM_PORT\n");
        write(new File(pkg, "etc/b.txt"), "p=WEAVER_IM_LOG\n");

        assertEquals(true, rest.postForObject("/upgradeImConfig.json", Map.of("source", pkg.getAbsolutePath()), JsonResponse.class).getData());
        assertEquals("p=/data/log:9000\n", read(new File(pkg, "etc/a.conf")));
        assertEquals("p=WEAVER_IM_LOG\n", read(new File(pkg, "etc/b.txt")));
        // 升级包的新配置项合入保存的配置
        assertEquals("9000", PropUtil.getProperties(new File(SAVED_CONFIG, "imConfig.txt").getAbsolutePath(), "WEAVER_IM_PORT"));
    }

    @Test
    void imPackageOfAnotherMachineIsConvertedByItsAgentWithItsSettings() throws Exception {
        RobotAgentFixture.start(InstallRecordFixture.jdbc());
        File saved = new File(RobotAgentFixture.root(), "app/importantConfig");
        write(new File(saved, "fileConfig.properties"), "fileEnd=.conf\n");
        write(new File(saved, "imConfig.txt"), "WEAVER_IM_LOG=/robot/log\n");
        File pkg = new File(RobotAgentFixture.root(), "c_im_pkg");
        write(new File(pkg, "config/imConfig.txt"), "WEAVER_IM_LOG=/default/log\n");
        write(new File(pkg, "etc/a.conf"), "p=WEAVER_IM_LOG\n");

        assertEquals(true, rest.postForObject("/coverIM.json", Map.of("source", pkg.getAbsolutePath(), "ip", RobotAgentFixture.IP), JsonResponse.class).getData());
        assertEquals("p=/robot/log\n", read(new File(pkg, "etc/a.conf")));
    }

    @Test
    void imConfigIsBuiltAndCopiedToTheImHosts() throws Exception {
        write(new File(SAVED_CONFIG, "imConfig.txt"), "RABBITMQHOST=10.0.0.7\nRABBITMQPWD='mq'\nWEAVER_DBPROXY_REDIS_PWD=r\n"
                + "WEAVER_STATE_REDIS_PWD=r\nWEAVER_HOOK_REDIS_PWD=r\nWEAVER_IM_DRIVER_URL=\"u\"\nWEAVER_IM_DRIVER_SQLNAME=mysql\n");
        File template = InstallRecordFixture.root("c_im_template.properties");
        write(template, "weaver.im.template=1\n");
        String install = InstallRecordFixture.root("c_im").getAbsolutePath();
        InstallRecordFixture.task("c_t11", "micro", "normal");
        String id = InstallRecordFixture.server("c_t11", "E10_MICRO", "weaver-im", install, null);
        InstallRecordFixture.jdbc().update("insert into connection_db(ip, port, db_instance, db_type) values ('10.0.0.9', 3306, 'c_im', 'Mysql')");
        Integer dbId = InstallRecordFixture.jdbc().queryForObject("select id from connection_db where db_instance = 'c_im'", Integer.class);
        InstallRecordFixture.jdbc().update("update server_machine set db_id = ? where id = ?", String.valueOf(dbId), id);

        assertEquals("%s:%s@tcp(10.0.0.9:3306)/db_im?charset=utf8mb4&clientFoundRows=true&autocommit=true",
                DBUtil.getIMDbInfo("c_t11").get("url"));

        new File(InstallConstant.NACOS_FILE_PATH, "c_t11-im/weaver-im.properties").delete();
        rest.postForObject("/pushIMNACOS.json", Map.of("templateFile", template.getAbsolutePath()), JsonResponse.class);
        File pushed = new File(install, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im.properties");
        assertTrue(pushed.isFile());
        assertEquals("1", PropUtil.getProperties(pushed.getAbsolutePath(), "weaver.im.template"));
        assertEquals("10.0.0.7", PropUtil.getProperties(pushed.getAbsolutePath(), "weaver.rabbitmq.host"));
        assertEquals("mq", PropUtil.getProperties(pushed.getAbsolutePath(), "weaver.rabbitmq.pwd"));
        assertTrue(PropUtil.getProperties(pushed.getAbsolutePath(), "spring.datasource.url").startsWith("jdbc:mysql://10.0.0.9:3306/db_im"));
    }
}
