package com.sd.wyx.entity;

import lombok.Data;

/**
 * How rows are copied. term: 1 all rows, 2 pages of limitSelectSize ordered by a unique key,
 * 3 rows whose customFieldName is (or with non, is not) one of customFieldValuesString
 * ('a','b',...), 4 customSql whose %s is filled with one placeholder per value.
 */
@Data
public class SyncDataConfig {
    private int term;
    private Long limitSelectSize;
    private String customFieldName;
    private String customFieldValuesString;
    private String customSql;
    private boolean non;
}
