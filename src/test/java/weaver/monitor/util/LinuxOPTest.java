package weaver.monitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.rule.common.ui.util.InstallRecordFixture;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LinuxOPTest {
    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    @Test
    void usedMemoryCountsAServiceOfSeveralTasksOnce() {
        InstallRecordFixture.task("c_t31", "micro", "normal");
        InstallRecordFixture.task("c_t32", "micro", "normal");
        InstallRecordFixture.server("c_t31", "E10_MICRO", "c-mem", "/opt/c-mem", "c-mem.properties");
        InstallRecordFixture.server("c_t32", "E10_MICRO", "c-mem", "/opt/c-mem", "c-mem.properties");
        InstallRecordFixture.jdbc().update("update micro_server set init_xmx = 1024 where task_id in ('c_t31', 'c_t32')");

        assertEquals(1024, LinuxOP.getUsedMem(InstallRecordFixture.MASTER, "c_t32"));
    }
}
