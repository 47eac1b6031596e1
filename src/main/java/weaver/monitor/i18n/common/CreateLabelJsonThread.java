package weaver.monitor.i18n.common;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 生成页面用的标签文件：每种语言一个 &lt;app&gt;/i18n/label_&lt;languageid&gt;.json，内容为 indexid -> labelname，
 * 取自 i18n_label 中未删除的标签。
 */
public class CreateLabelJsonThread {

    public void createAllLabelFile() throws IOException {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select indexid, languageid, labelname from i18n_label where delete_type = 0 order by indexid");
        Map<Object, Map<String, Object>> labelsByLanguage = new HashMap<>();
        for (Map<String, Object> row : rows) {
            labelsByLanguage.computeIfAbsent(row.get("languageid"), k -> new LinkedHashMap<>())
                    .put(String.valueOf(row.get("indexid")), row.get("labelname"));
        }
        File dir = new File(RuntimeUtil.getWebAppRootPath(), "i18n");
        for (Map.Entry<Object, Map<String, Object>> entry : labelsByLanguage.entrySet()) {
            FileUtils.writeStringToFile(new File(dir, "label_" + entry.getKey() + ".json"),
                    JSON.toJSONString(entry.getValue()), StandardCharsets.UTF_8);
        }
    }
}
