package com.sd.wyx.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Differences of the target from the source: tables and columns it lacks, columns defined
 * otherwise, and columns only the target has.
 */
@Data
public class TableStructureCompareResult {
    private List<TableStructureInfo> lackOfTables = new ArrayList<>();
    private List<ColumnInfo> lackOfColumns = new ArrayList<>();
    private List<ColumnInfo> modifiedColumns = new ArrayList<>();
    private List<ColumnInfo> addedColumns = new ArrayList<>();
}
