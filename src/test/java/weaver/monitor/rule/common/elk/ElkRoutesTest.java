package weaver.monitor.rule.common.elk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.es.ElasticSearchPoolUtil;

/**
 * Dashboards and log search against Elasticsearch ({@link EsNode}), on a filebeat-sys-http index of today.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ElkRoutesTest {
    private static final long NOW = System.currentTimeMillis();

    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void index() throws Exception {
        EsNode.start();
        // index names carry the date of the time 8 hours earlier
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
        String index = "/filebeat-sys-http-" + day.format(new Date(NOW - 8 * 3600 * 1000L));
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RestHighLevelClient client = ElasticSearchPoolUtil.getClient();
        try {
            RestClient http = client.getLowLevelClient();
            http.performRequest(new Request("DELETE", index + "?ignore_unavailable=true"));
            Request create = new Request("PUT", index);
            create.setJsonEntity("{\"mappings\":{\"properties\":{\"app_name\":{\"type\":\"keyword\"},\"ip\":{\"type\":\"keyword\"},"
                    + "\"requestTs\":{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm:ss\"},\"@timestamp\":{\"type\":\"date\"},"
                    + "\"message\":{\"type\":\"text\"},\"log\":{\"properties\":{\"offset\":{\"type\":\"long\"}}}}}}");
            http.performRequest(create);
            String[][] docs = {{"d-a", "10.0.0.1", "GET /a d_needle"}, {"d-a", "10.0.0.1", "GET /a"}, {"d-a", "10.0.0.1", "GET /a"}, {"d-b", "10.0.0.2", "GET /b"}};
            for (int i = 0; i < docs.length; i++) {
                Request doc = new Request("POST", index + "/_doc?refresh=true");
                doc.setJsonEntity("{\"app_name\":\"" + docs[i][0] + "\",\"ip\":\"" + docs[i][1] + "\",\"message\":\"" + docs[i][2]
                        + "\",\"requestTs\":\"" + ts.format(new Date(NOW - 60000L)) + "\",\"@timestamp\":" + (NOW - 60000L) + ",\"log\":{\"offset\":" + i + "}}");
                http.performRequest(doc);
            }
        } finally {
            ElasticSearchPoolUtil.returnClient(client);
        }
    }

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    @Test
    void accessCountTopListsTheBusiestServers() {
        List<?> top = (List<?>) post("httpAccessCountTop.json", Map.of("startTime", NOW - 3600000L, "endTime", NOW, "topNum", 5));
        assertEquals(Map.of("serverName", "d-a", "ip", "10.0.0.1", "count", 3), top.get(0));
        assertEquals(Map.of("serverName", "d-b", "ip", "10.0.0.2", "count", 1), top.get(1));
    }

    @Test
    void logSearchFiltersByServerAndKeyword() {
        Map<?, ?> page = (Map<?, ?>) post("search.json", Map.of("startTime", NOW - 3600000L, "endTime", NOW, "logName", "sys-http",
                "serverName", "d-a", "keyword", "d_needle", "pageNum", 1, "pageSize", 10, "sort", "desc"));
        assertEquals(1, ((Number) page.get("total")).intValue());
        assertEquals("GET /a d_needle", ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("content"));
    }
}
