package weaver.monitor.rule.common.ui.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * 更新包加入已安装的合并服务：包中须含已合并的全部服务，新增的服务登记到 merge_module。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AddMergeServiceImplTest {
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void packageMustKeepMergedServicesAndItsNewOnesAreRecorded(@TempDir File pkg) throws Exception {
        jdbcTemplate.update("delete from server_machine where id='b_sm_merge'");
        jdbcTemplate.update("delete from merge_module where task_id='b_tm'");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, task_id, status, deleted) values ('b_sm_merge', 'E10_MICRO', 'b-merged', 'b_tm', 4, 0)");
        jdbcTemplate.update("insert into merge_module(task_id, service_name, service_include, deleted) values ('b_tm', 'b-merged', 'b-a', 0), ('b_tm', 'b-merged', 'b-b', 0)");
        File metadata = new File(pkg, "webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties");
        metadata.getParentFile().mkdirs();

        Files.write(metadata.toPath(), "merge_metadata_services=b-a,b-c\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("500", ServiceUtil.checkMergeAdd(pkg.getPath()).getCode());

        Files.write(metadata.toPath(), "merge_metadata_services=b-a,b-b,b-c\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("200", ServiceUtil.checkMergeAdd(pkg.getPath()).getCode());
        assertTrue(ServiceUtil.addServiceToMerge(pkg.getPath()));
        assertEquals(List.of("b-a", "b-b", "b-c"), jdbcTemplate.queryForList(
                "select service_include from merge_module where task_id='b_tm' and service_name='b-merged' and deleted=0 order by service_include", String.class));
    }
}
