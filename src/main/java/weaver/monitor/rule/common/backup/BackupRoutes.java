package weaver.monitor.rule.common.backup;

import cn.hutool.core.map.MapUtil;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.ui.UIRule;

/**
 * 运维平台备份的页面操作：读取（首次时生成）备份设置 conf/emonitor-backup.properties、重置备份设置中的
 * 异地备份与附件项、把平台库的表导出为 CSV、用 mysqldump 备份平台 MySQL 的表。
 */
@Component
public class BackupRoutes {

    public BackupRoutes(JdbcTemplate jdbcTemplate) {
        UIRule.route("getBackupProp.json", (request, response, params) -> {
            EmonitorBackupCommon.getBackupProp();
            return EmonitorBackupCommon.backupProp;
        });
        UIRule.route("initUpdateProp.json", (request, response, params) -> {
            EmonitorBackupCommon.initUpdateProp();
            return null;
        });
        UIRule.route("exportDataToCsv.json", (request, response, params) -> {
            EmonitorBackupCommon.exportDataToCsv(MapUtil.getStr(params, "dbBakPath"), strings(params, "tables"), jdbcTemplate);
            return null;
        });
        UIRule.route("machineMysqlDump.json", (request, response, params) -> {
            EmonitorBackupCommon.getBackupProp();
            EmonitorBackupCommon.machineMysqlDump(MapUtil.getStr(params, "dbBakPath"));
            return null;
        });
    }

    /**
     * 列表参数：JSON 数组，或以逗号分隔的文本
     */
    private static List<String> strings(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof List) {
            return JSON.parseArray(JSON.toJSONString(value), String.class);
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.toString().split(",")));
    }
}
