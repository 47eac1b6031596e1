package weaver.monitor.rule.common.nginx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * Request counts of the nginx around server's JSON access log inside a time window.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AccessLogRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void requestsInsideTheWindowAreCounted() throws Exception {
        File nginx = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_nginx");
        new File(nginx, "logs").mkdirs();
        StringBuilder log = new StringBuilder();
        for (String[] entry : new String[][]{{"GET /a HTTP/1.1", "10:00:00"}, {"GET /a HTTP/1.1", "10:30:00"}, {"GET /b HTTP/1.1", "10:40:00"},
                {"GET /a HTTP/1.1", "10:59:00"}, {"GET /a HTTP/1.1", "11:30:00"}}) {
            log.append("{\"local_time\":\"2024-03-01T").append(entry[1]).append("+00:00\",\"status\":\"200\",\"request\":\"").append(entry[0]).append("\"}\n");
        }
        Files.writeString(new File(nginx, "logs/access.log").toPath(), log);
        jdbcTemplate.update("delete from server_info where id='d_nginx'");
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_type,server_port,install_path,ENABLE) values ('d_nginx',?,'nginx','around_server','80',?,'1')",
                MachineInfoManager.getInstance().getLocalMachine().getId(), nginx.getPath());
        try {
            // the window is read in this JVM's zone
            ZoneId zone = ZoneId.systemDefault();
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String start = ZonedDateTime.parse("2024-03-01T09:59:00Z").withZoneSameInstant(zone).format(f);
            String end = ZonedDateTime.parse("2024-03-01T11:00:00Z").withZoneSameInstant(zone).format(f);
            JsonResponse res = rest.postForObject("/getURICountMap.json", Map.of("startTimeStr", start, "endTimeStr", end), JsonResponse.class);
            assertTrue(res.isSuccess(), String.valueOf(res.getData()));
            assertEquals(List.of(Map.of("uri", "GET /a HTTP/1.1", "count", 3), Map.of("uri", "GET /b HTTP/1.1", "count", 1)), res.getData());
        } finally {
            jdbcTemplate.update("delete from server_info where id='d_nginx'");
        }
    }
}
