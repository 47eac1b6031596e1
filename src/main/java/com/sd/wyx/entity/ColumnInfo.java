package com.sd.wyx.entity;

import lombok.Data;
import lombok.ToString;

/**
 * One column of a table. toString holds only the column's definition (name, type, nullability,
 * default and key), so two columns of different databases compare equal when they are defined
 * alike.
 */
@Data
@ToString(of = {"field", "type", "isNull", "defauleValue", "kye"})
public class ColumnInfo {
    private String database;
    private String table;
    private String field;
    private String type;
    private String isNull;
    private String defauleValue;
    /** "PRI" for a primary-key column */
    private String kye;
    /** the column this one follows, for ADD ... AFTER */
    private String beforeField;
}
