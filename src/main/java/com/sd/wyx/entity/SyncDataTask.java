package com.sd.wyx.entity;

import com.sd.wyx.constants.DBType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.Data;
import lombok.ToString;

/**
 * A sync between two databases of one type. enable is 1 once the target structure was set up.
 * tableColumnInfoCache keeps the target's columns per table.
 */
@Data
@ToString(exclude = {"srcDataSource", "targetDataSource", "tableColumnInfoCache"})
public class SyncDataTask {
    private String taskId;
    private DBType dbType;
    private DataSourceInfo srcDataSourceInfo;
    private DataSourceInfo targetDataSourceInfo;
    private List<String> tables;
    private SyncDataConfig syncDataConfig;
    private int enable;
    private DataSource srcDataSource;
    private DataSource targetDataSource;
    private Map<String, List<ColumnInfo>> tableColumnInfoCache = new ConcurrentHashMap<>();

    public SyncDataTask(String taskId, DBType dbType, DataSourceInfo srcDataSourceInfo,
                        DataSourceInfo targetDataSourceInfo, List<String> tables) {
        this.taskId = taskId;
        this.dbType = dbType;
        this.srcDataSourceInfo = srcDataSourceInfo;
        this.targetDataSourceInfo = targetDataSourceInfo;
        this.tables = tables;
    }
}
