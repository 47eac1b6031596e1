package com.sd.wyx.entity;

import java.util.List;

import lombok.Data;

/**
 * The statements that bring the target in line, grouped by table per kind of change.
 */
@Data
public class TableStructureSqlGenerationResult {
    private List<TableStructureSyncSql> addTables;
    private List<TableStructureSyncSql> addColumns;
    private List<TableStructureSyncSql> modifyColumns;
    private List<TableStructureSyncSql> dropColumns;
}
