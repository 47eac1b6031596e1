package weaver.monitor.rule.common.ui.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.util.InstallRecordFixture;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ManagersTest {
    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
        InstallRecordFixture.jdbc().update("delete from up_sqlfileloginfo where db_name like 'c\\_%'");
    }

    @Test
    void executedSqlFilesAreCopiedOnce() {
        InstallRecordFixture.task("c_t7", "micro", "normal");
        for (String name : new String[]{"a.sql", "b.sql"}) {
            InstallRecordFixture.jdbc().update("insert into sql_file_log_info(id, sql_file_name, status, task_id, db_name, db_id) values (?, ?, 1, 'c_t7', 'c_d', '1')",
                    "c_" + name, name);
        }
        InstallRecordFixture.jdbc().update("insert into sql_file_log_info(id, sql_file_name, status, task_id, db_name, db_id) values ('c_new', 'n.sql', 0, 'c_t7', 'c_d', '1')");

        assertEquals(true, rest.postForObject("/syncSqlFile.json", Map.of(), JsonResponse.class).getData());
        String count = "select count(*) from up_sqlfileloginfo where db_name = 'c_d'";
        assertEquals(2, InstallRecordFixture.jdbc().queryForObject(count, Integer.class));
        assertEquals("1", PropUtil.getProperties(InstallStepConstant.STEP_PATH + "c_t7", "c_t7.c_d"));

        rest.postForObject("/syncSqlFile.json", Map.of(), JsonResponse.class);
        assertEquals(2, InstallRecordFixture.jdbc().queryForObject(count, Integer.class));
    }

    @Test
    void serverMachineRecordsAreFoundWithTheirMachine() {
        ServerMachine sm = new ServerMachine();
        sm.setId("c_sm1");
        sm.setServerType("E10_MICRO");
        sm.setServerName("c-dao-service");
        sm.setMachineId(InstallRecordFixture.MASTER);
        sm.setTaskId("c_t24");
        sm.setServerPort("8081");
        sm.setInstallPath("/opt/c");
        assertTrue(MicroServerManager.getInstance().saveServerAndMachine(sm));

        List<Map<String, Object>> rows = MicroServerManager.getInstance().queryByServerNameAndTid("c-dao-service", "c_t24");
        assertEquals(1, rows.size());
        assertEquals(MachineInfoManager.getInstance().getLocalMachine().getIp(), rows.get(0).get("ip"));
        assertEquals("/opt/c", rows.get(0).get("installPath"));

        InstallRecordFixture.jdbc().update("insert into merge_module(task_id, service_include, service_name, deleted) values ('c_t24', 'c-dao-service', 'c-merged', 0)");
        assertEquals("c-merged", MicroServerManager.getInstance().getFinalServiceName("c-dao-service", "c_t24"));
        InstallRecordFixture.jdbc().update("update merge_module set deleted = 1 where task_id = 'c_t24'");
        assertEquals("c-dao-service", MicroServerManager.getInstance().getFinalServiceName("c-dao-service", "c_t24"));
    }

    @Test
    void singleDependencyIsSavedWithTheService() {
        ServerRelation relation = new ServerRelation();
        relation.setServerName("c-dep-service");
        relation.setDataId(List.of("c-dep.properties"));
        relation.setMainDBName(List.of());
        relation.setFrontModule(List.of());
        relation.setRelianceOnPublicServices(List.of("c-base-service"));
        relation.setRelianceOnOptionalServices(List.of(""));
        relation.setTaskId("c_t25");
        assertTrue(MicroServerManager.getInstance().saveMicroServerBatch(List.of(relation)));
        assertEquals("c-base-service", InstallRecordFixture.jdbc().queryForObject("select dependent_service from micro_server where task_id = 'c_t25'", String.class));
    }
}
