package com.sd.wyx.entity;

import java.util.List;

import lombok.Data;

/**
 * A table and its columns.
 */
@Data
public class TableStructureInfo {
    private String tableName;
    private List<ColumnInfo> columnInfos;
}
