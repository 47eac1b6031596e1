package weaver.monitor.rule.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.util.InstallRecordFixture;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UpgradeTest {
    private static final String DATASOURCE = "spring.datasource.dbType=mysql\nspring.datasource.driver-class-name=com.mysql.cj.jdbc.Driver\n"
            + "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/c_e10db?useSSL=false\n"
            + "spring.datasource.username=monitor\nspring.datasource.password=monitor\n";

    @Autowired
    UpBaseMapper upBaseMapper;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    private static UpServerInfo byId(String serverName, String id) throws Exception {
        return new UpServerInfoManager().getServerInfosByServerName(serverName).stream()
                .filter(s -> id.equals(s.getServerId())).findFirst().get();
    }

    @Test
    void upgradeCentreViewOfScannedServers() throws Exception {
        InstallRecordFixture.task("c_t20", "micro", "normal");
        String front = InstallRecordFixture.server("c_t20", "around_server", "e10-front", "/opt/c-e10", null);
        InstallRecordFixture.jdbc().update("update server_info set install_path = '/opt/c-e10' where id = ?", front);
        String app = InstallRecordFixture.server("c_t20", "E10_MICRO", "c-up-app", "/opt/c-e10/c-up-app", "c-up-app.properties");

        UpServerInfo frontInfo = byId("e10-front", front);
        assertEquals("/opt/c-e10/nginx/build/", frontInfo.getInstallPath());
        assertEquals("build", frontInfo.getProjectName());
        UpServerInfo appInfo = byId("c-up-app", app);
        assertEquals("/opt/c-e10/c-up-app/", appInfo.getInstallPath());
        assertEquals("c-up-app", appInfo.getProjectName());
        assertEquals("c-up-app.properties", appInfo.getDataId());
    }

    @Test
    void e10DatabaseOfAServiceIsReachedThroughItsConfig() throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "monitor", "monitor");
             Statement st = admin.createStatement()) {
            st.execute("drop database if exists c_e10db");
            st.execute("create database c_e10db");
            st.execute("create table c_e10db.ec_version(version varchar(20))");
            st.execute("insert into c_e10db.ec_version values ('10.0.2512.01')");
        }
        String install = InstallRecordFixture.root("c_e10db_service").getAbsolutePath();
        InstallRecordFixture.task("c_t21", "micro", "normal");
        String id = InstallRecordFixture.server("c_t21", "E10_MICRO", "c-db-service", install, "c-db.properties");
        InstallRecordFixture.config(install, "c-db.properties", DATASOURCE);

        UpDBUtils db = new UpDBUtils();
        assertTrue(db.executeQuery(id, "select 1 x, 'a' y"));
        assertTrue(db.next());
        assertEquals("1", db.getString("x"));
        assertEquals("a", db.getString(2));
        assertFalse(db.executeQuery(id, "select * from c_no_table"));

        upBaseMapper.executeSqlInEc(id, "create table c_up_t(id int)");
        assertTrue(new UpDBHelper().judgeExsitTableInEc("c_up_t", id));

        // 版本号取自安全服务所连的 E10 库
        String security = InstallRecordFixture.root("c_e10db_security").getAbsolutePath();
        InstallRecordFixture.server("c_t21", "E10_MICRO", "weaver-security-framework-service", security, "weaver-security-framework-service.properties");
        InstallRecordFixture.config(security, "weaver-security-framework-service.properties", DATASOURCE);
        PropUtil.putSafeProperties(InstallConstant.PACKAGE_PATH + "step" + File.separator + "c_t21", "init_db", "1");
        assertEquals("10.0.2512.01", ServiceUtil.getE10Version());
    }
}
