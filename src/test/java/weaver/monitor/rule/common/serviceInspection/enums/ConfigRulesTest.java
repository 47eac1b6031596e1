package weaver.monitor.rule.common.serviceInspection.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion.JarParser;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.CallableDiskTask;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.CallablePingTask;

/**
 * 巡检规则与输出解析
 */
class ConfigRulesTest {

    @Test
    void rulesCompareByTheirHandler() {
        assertTrue(ConfigRules.get("spring.datasource.url").check("jdbc:mysql://h/db?autoReconnect=true"));
        assertFalse(ConfigRules.get("SPRING.DATASOURCE.URL").check("jdbc:mysql://h/db"));
        assertTrue(ConfigRules.get("-XX:MaxMetaspaceSize").check("2g"));
        assertFalse(ConfigRules.get("-XX:MaxMetaspaceSize").check("1024m"));
        assertFalse(ConfigRules.get("-XX:MaxMetaspaceSize").check("much"));
        assertNull(ConfigRules.get("g.no.such.item"));
        assertTrue(ConfigRules.getItemsByGroupName("redisservice").contains("save"));
        // JDK 8 自 1.8.0_201 起，不超过 8；Oracle 使用率以 90 为上限
        assertTrue(ConfigRules.get("javaVersion").check("180321"));
        assertFalse(ConfigRules.get("javaVersion").check("180191"));
        assertFalse(ConfigRules.get("javaVersion").check("270002"));
        assertTrue(ConfigRules.get("oracle_table_space").check("40"));
        assertFalse(ConfigRules.get("oracle_fra").check("95"));
    }

    @Test
    void parsersReadCommandOutput() {
        assertEquals("0.2ms", CallablePingTask.getRtt("3 packets\nrtt min/avg/max/mdev = 0.1/0.2/0.3/0.04 ms"));
        assertEquals("overtime", CallablePingTask.getRtt("100% packet loss"));
        assertEquals("38.8 MB/s", CallableDiskTask.getDidkSpeed("记录了1+0 的读入\n1073741824字节（1.1 GB，1.0 GiB）已复制，27.0496 秒，38.8 MB/秒"));
        assertEquals("634 MB/s", CallableDiskTask.getDidkSpeed("1073741824 bytes (1.1 GB, 1.0 GiB) copied, 1.69 s, 634 MB/s"));
    }

    @Test
    void jarNamesAndVersions() {
        Map<String, String> jar = JarParser.parseJarName("weaver-common-async-2.5.0.RELEASE.hotfix5.jar");
        assertEquals("weaver-common-async", jar.get("name"));
        assertEquals("2.5.0.RELEASE.hotfix5", jar.get("version"));
        assertEquals("druid", JarParser.parseJarName("druid-1.1.22.jar").get("name"));
        assertTrue(JarParser.needUpgrade("2.5.0.RELEASE.hotfix14", "2.5.0.RELEASE.hotfix5"));
        assertTrue(JarParser.needUpgrade("1.1.23.weaver.20251021", "1.1.22"));
        assertFalse(JarParser.needUpgrade("1.1.23", "1.1.23"));
        assertFalse(JarParser.needUpgrade("1.1.23", "未知版本"));
    }
}
