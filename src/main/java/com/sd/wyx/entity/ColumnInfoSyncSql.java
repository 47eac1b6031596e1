package com.sd.wyx.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Statements for one column of a table, in execution order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ColumnInfoSyncSql {
    private String database;
    private String table;
    private String column;
    private List<String> sqls;
}
