package com.sd.wyx.entity;

import com.sd.wyx.constants.DBType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A database to sync from or to. datasourceName is the schema (MySQL, PostgreSQL) or owner
 * (Oracle, DM, Oscar) whose tables are read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "password")
public class DataSourceInfo {
    private String driver;
    private String url;
    private String username;
    private String password;
    private String datasourceName;
    private DBType dbType;
}
