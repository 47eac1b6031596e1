package com.sd.wyx.constants;

/**
 * Database types the sync handles; getName is the lower-case name used in logs.
 */
public enum DBType {
    MYSQL("mysql"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver"),
    DM("dm"),
    OSCAR("oscar"),
    POSTGRESQL("postgresql");

    private final String name;

    DBType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
