package com.sd.wyx.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Statements for one table: sql for a whole-table statement, columnInfoSyncSqls per column.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableStructureSyncSql {
    private String database;
    private String table;
    private String sql;
    private List<ColumnInfoSyncSql> columnInfoSyncSqls;
}
