package com.sd.wyx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.SyncDataConfig;
import com.sd.wyx.entity.SyncDataTask;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.service.SyncDataService;
import com.sd.wyx.service.generation.TableStructureSqlGenerationService;
import com.sd.wyx.utils.DBUtil;
import com.sd.wyx.utils.DataBaseParseUtil;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 数据同步（表结构、数据）的页面操作。参数与方法参数同名：数据源为
 * {driver, url, username, password, datasourceName, dbType}，表结构读取用 dataSourceInfo 与 tableName。
 */
@Component
public class SyncDataRoutes {

    public SyncDataRoutes() {
        UIRule.route("getAllTableNames.json", (request, response, params) -> {
            DataSourceInfo info = param(params, "dataSourceInfo", DataSourceInfo.class);
            return DataBaseParseUtil.getAllTableNames(info.getDatasourceName(), dataSource(info), info.getDbType());
        });
        UIRule.route("getTableStruValue.json", (request, response, params) -> {
            DataSourceInfo info = param(params, "dataSourceInfo", DataSourceInfo.class);
            return DataBaseParseUtil.getTableStruValue((String) params.get("tableName"), dataSource(info), info.getDbType(),
                    info.getDatasourceName());
        });
        UIRule.route("getTableCount.json", (request, response, params) -> {
            DataSourceInfo info = param(params, "dataSourceInfo", DataSourceInfo.class);
            return DataBaseParseUtil.getTableCount((String) params.get("tableName"), dataSource(info), info.getDbType());
        });
        UIRule.route("createTask.json", (request, response, params) -> taskResult(createTask(params)));
        UIRule.route("startTask.json", (request, response, params) -> {
            SyncDataTask task = createTask(params);
            new SyncDataService().startTask(task);
            return taskResult(task);
        });
        UIRule.route("generationTableStructureSyncSql.json", (request, response, params) ->
                TableStructureSqlGenerationService.getInstance().generationTableStructureSyncSql(
                        param(params, "tableStructureCompareResult", TableStructureCompareResult.class),
                        param(params, "srcDataSourceInfo", DataSourceInfo.class),
                        param(params, "targetDataSourceInfo", DataSourceInfo.class)));
    }

    private static SyncDataTask createTask(Map<String, Object> params) {
        return new SyncDataService().createTask(param(params, "syncDataConfig", SyncDataConfig.class),
                param(params, "srcDataSourceInfo", DataSourceInfo.class),
                param(params, "targetDataSourceInfo", DataSourceInfo.class),
                param(params, "dbType", DBType.class),
                param(params, "tables", new TypeReference<List<String>>() {
                }.getType()));
    }

    /**
     * 任务中的连接池不交给页面
     */
    private static Map<String, Object> taskResult(SyncDataTask task) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", task.getTaskId());
        result.put("tables", task.getTables());
        result.put("enable", task.getEnable());
        return result;
    }

    private static DataSource dataSource(DataSourceInfo info) {
        return DBUtil.createdDataSource(info.getDriver(), info.getUrl(), info.getUsername(), info.getPassword(),
                info.getDatasourceName());
    }

    private static <T> T param(Map<String, Object> params, String name, Type type) {
        return JSON.parseObject(JSON.toJSONString(params.get(name)), type);
    }
}
