package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

/**
 * 安装、升级时的配置准备，本地配置方式。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NacosServiceTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void installPreparationRewritesAroundServerHosts() throws Exception {
        jdbcTemplate.update("delete from around_server where id='b_zk'");
        jdbcTemplate.update("insert into around_server(id, type, ip, port, deleted) values ('b_zk', 'zookeeper', '10.0.0.9,10.0.0.10', '2181', 0)");
        write(new File(InstallConstant.ECOLOGY_SERVICE, "b-zk.properties"), "fs.zookeeperUrl=old:2181\nb.other=1\n");
        try {
            JsonResponse response = rest.postForObject("/setNacosNeedProp.json",
                    Map.of("taskId", "b_t15", "fileName", "b-zk.properties", "isInit", 1), JsonResponse.class);
            assertEquals(true, response.getData());
            String task = InstallConstant.NACOS_FILE_PATH + "b_t15" + File.separator;
            assertEquals("10.0.0.9:2181,10.0.0.10:2181", PropUtil.getProperties(task + "oldTarget/b-zk.properties", "fs.zookeeperUrl"));
            assertEquals("1", PropUtil.getProperties(task + "oldTarget/b-zk.properties", "b.other"));
            // 变更文件只有改动的键
            assertEquals("10.0.0.9:2181,10.0.0.10:2181", PropUtil.getProperties(task + "oldChange/b-zk.properties", "fs.zookeeperUrl"));
            assertEquals(null, PropUtil.getProperties(task + "oldChange/b-zk.properties", "b.other"));
        } finally {
            jdbcTemplate.update("delete from around_server where id='b_zk'");
        }
    }

    @Test
    void upgradeMergeAppliesCustomRulesAndPushHistoryDetectsCustomerEdits(@TempDir File configPath) throws Exception {
        jdbcTemplate.update("delete from server_config_info_history where data_id='b16.properties'");
        write(new File(configPath, "customConfigRule.json"), "[{\"configKey\":\"b.force\",\"customModifyType\":\"强制覆盖\",\"refVal\":\"X\",\"keyMatchRule\":\"完全匹配\"},"
                + "{\"configKey\":\"b.gone\",\"customModifyType\":\"删除\",\"keyMatchRule\":\"完全匹配\"}]");
        // 升级包中的配置与客户环境中的配置
        write(new File(configPath, "configFile/b16.properties"), "b.force=pkg\nb.keep=pkg\nb.new=pkg\n");
        String source = configPath + "/nacosFile/source/";
        write(new File(source + "b16.properties"), "b.force=old\nb.keep=customer\nb.gone=1\nb.mine=1\n");
        String target = configPath + "/nacosFile/target/";
        String change = configPath + "/nacosFile/change/";
        new File(target).mkdirs();
        new File(change).mkdirs();
        String installConfig = InstallConstant.INSTALL_CONFIG_PATH;
        String push = PropUtil.getProperties(installConfig, "nacos.push");
        PropUtil.putSafeProperties(installConfig, "nacos.push", "0");
        try {
            NacosService nacosService = new NacosService();
            nacosService.updateNacosByCustomerFile(source, configPath.getPath(), target, change, configPath + "/configFile/", "", "b_t16");
            assertEquals("X", PropUtil.getProperties(target + "b16.properties", "b.force"));
            assertEquals("customer", PropUtil.getProperties(target + "b16.properties", "b.keep"));
            assertEquals("pkg", PropUtil.getProperties(target + "b16.properties", "b.new"));
            assertEquals("1", PropUtil.getProperties(target + "b16.properties", "b.mine"));
            assertEquals(null, PropUtil.getProperties(target + "b16.properties", "b.gone"));

            // 推送记录：变了的键记为 1，新键记为 2
            assertTrue(nacosService.saveConfigPush(source, target + "b16.properties"));
            assertEquals(1, jdbcTemplate.queryForObject("select type from server_config_info_history where data_id='b16.properties' and `key`='b.force'", Integer.class));
            assertEquals("old", jdbcTemplate.queryForObject("select old_value from server_config_info_history where data_id='b16.properties' and `key`='b.force'", String.class));
            assertEquals(2, jdbcTemplate.queryForObject("select type from server_config_info_history where data_id='b16.properties' and `key`='b.new'", Integer.class));
            // 之后客户改了值，再升级时以客户的值为准
            assertEquals(true, rest.postForObject("/isChanged.json", Map.of("fileName", "b16.properties", "key", "b.force", "customerValue", "Y"), JsonResponse.class).getData());
            assertFalse(nacosService.isChanged("b16.properties", "b.force", "X"));
            write(new File(source + "b16.properties"), "b.force=Y\n");
            nacosService.updateNacosByCustomerFile(source, configPath.getPath(), target, change, configPath + "/configFile/", "", "b_t16");
            assertEquals("Y", PropUtil.getProperties(target + "b16.properties", "b.force"));
        } finally {
            PropUtil.putSafeProperties(installConfig, "nacos.push", push == null ? "" : push);
        }
    }

    @Test
    void lookupsParseJdbcUrlsAndClusterHosts() {
        NacosService nacosService = new NacosService();
        assertEquals(Map.of("host", "10.1.1.1", "port", "3306", "dbName", "ecology"), nacosService.getJdbcHost("jdbc:mysql://10.1.1.1:3306/ecology?x=1"));
        assertEquals("a:9200,b:9200", nacosService.getClusterHost("a,b", "9200"));
    }

    @Test
    void envConsolidationMovesDatasourceIntoEnvKeys() throws Exception {
        jdbcTemplate.update("delete from server_machine where task_id='b_t19'");
        jdbcTemplate.update("delete from micro_server where server_name='b-hrm'");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, task_id, deleted) values ('b_sm19', 'E10_MICRO', 'b-hrm', 'b_t19', 0)");
        jdbcTemplate.update("insert into micro_server(id, server_name, data_id, main_db, is_merge) values ('b_ms19', 'b-hrm', 'b-hrm.properties', 'ecology', 0)");
        String target = InstallConstant.NACOS_FILE_PATH + "b_t19" + File.separator + "target" + File.separator;
        write(new File(target + "weaver-env.properties"), "env.a=1\n");
        write(new File(target + "b-hrm.properties"), "spring.datasource.url=U\nspring.datasource.dbType=mysql\nspring.datasource.username=u\n");
        write(new File(target + "weaver.properties"), "commondb.spring.datasource.url=C\n");

        assertTrue(new EnvConfigService().createEnvDBProp("b_t19"));
        assertEquals("U", PropUtil.getProperties(target + "weaver-env.properties", "env.b-hrm.spring.datasource.url"));
        assertEquals("C", PropUtil.getProperties(target + "weaver-env.properties", "env.commondb.spring.datasource.url"));
        assertEquals("${env.b-hrm.spring.datasource.url}", PropUtil.getProperties(target + "b-hrm.properties", "spring.datasource.url"));
        // 再次处理不重复追加
        assertTrue(new EnvConfigService().createEnvDBProp("b_t19"));
        assertEquals(1, Files.readString(new File(target + "weaver-env.properties").toPath()).split("env.b-hrm.spring.datasource.url=").length - 1);
    }
}
