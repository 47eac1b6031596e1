package com.sd.wyx.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One row to insert: the parameterized INSERT and its values in column order.
 */
@Data
@AllArgsConstructor
public class InsertSqlInfo {
    private String sql;
    private List<Object> objectList;
}
