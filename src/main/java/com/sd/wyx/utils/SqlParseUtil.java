/*
 * Builds a dialect-specific SQL statement that lists the columns of one table, after passing the
 * table name through TableFieldCheckUtil.checkTableOrFieldName. The DBType picks the form: MySQL
 * uses desc, SQL Server calls sp_columns, and Oracle, DM and Oscar read user_tab_columns with a
 * formatted type. PostgreSQL joins pg_attribute to pg_type for the table owned by srcDBName. The
 * Oracle-style and PostgreSQL queries alias the column name as Field, which matches the Field
 * column of MySQL desc output.
 */
package com.sd.wyx.utils;

import com.sd.wyx.constants.DBType;

import weaver.monitor.util.TableFieldCheckUtil;

public class SqlParseUtil {

    /**
     * Returns an empty string when dbType is null or matches no branch; srcDBName is read only in
     * the PostgreSQL branch.
     */
    public static String getTableStructureSql(String tablename, String srcDBName, DBType dbType) {
        TableFieldCheckUtil.checkTableOrFieldName(tablename);
        String sql = "";
        if (dbType == DBType.MYSQL) {
            sql = "desc `"+tablename+"`";
        } else if (dbType == DBType.ORACLE) {
            // Oracle stores unquoted identifiers in upper case and the where clause compares
            // table_name exactly, so a lower-case name would match no rows.
            tablename = tablename.toUpperCase();
            // The case expression appends sizes to the type: VARCHAR2 with data_length 50 becomes
            // VARCHAR2(50), NUMBER with precision 10 and no scale becomes NUMBER(10,0), and NUMBER
            // without precision stays NUMBER.
            sql = "SELECT table_name,column_name Field,case\n" +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%' or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n" +
                    " data_type || '('||data_length || ')'\n" +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n" +
                    " (case\n" +
                    " when data_precision is not null then\n" +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n" +
                    " else data_type\n" +
                    " end)\n" +
                    " else\n" +
                    " data_type\n" +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n" +
                    " FROM user_tab_columns\n" +
                    " where table_name = '" + tablename + "' order by column_id";
        } else if (dbType == DBType.SQLSERVER) {
            // The name is passed to sp_columns as given, with no case change.
            sql = "sp_columns " + tablename;
        } else if (dbType == DBType.DM) {
            // As in the Oracle branch, the name is upper-cased before the exact string comparison
            // on table_name.
            tablename = tablename.toUpperCase();
            sql = "SELECT table_name,column_name Field,case\n" +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%' or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n" +
                    " data_type || '('||data_length || ')'\n" +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n" +
                    " (case\n" +
                    " when data_precision is not null then\n" +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n" +
                    " else data_type\n" +
                    " end)\n" +
                    " else\n" +
                    " data_type\n" +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n" +
                    " FROM user_tab_columns\n" +
                    " where table_name = '" + tablename + "' order by column_id;";
        } else if (dbType == DBType.OSCAR) {
            // Upper-cased for the same exact table_name comparison as the Oracle branch; this
            // query's pattern list leaves out NVARCHAR2.
            tablename = tablename.toUpperCase();
            sql = "SELECT table_name,column_name Field,case " +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%'" +
                    "or data_type like 'BPCHAR%' then " +
                    " data_type || '('||data_length || ')' " +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then " +
                    " (case " +
                    " when data_precision is not null then " +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')' " +
                    " else data_type " +
                    " end) " +
                    " else " +
                    " data_type " +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0) " +
                    " FROM user_tab_columns " +
                    " where table_name = '"+tablename+"' order by column_id";
        } else if (dbType == DBType.POSTGRESQL) {
            // PostgreSQL folds unquoted identifiers to lower case, so relname is matched in lower
            // case.
            tablename = tablename.toLowerCase();
            // srcDBName is matched against the owning user's name with single quotes doubled, and
            // String.valueOf turns a null into the text null. DATA_TYPE joins typname with the
            // parenthesised part of format_type, so a character varying(50) column yields
            // varchar(50). attnum > 0 leaves out system columns, and the attisdropped test leaves
            // out dropped ones.
            sql = "SELECT \n A.attnum,\n" +
                    "\t( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,\n" +
                    "\tA.attname as Field,\n" +
                    "\tconcat_ws('',t.typname,SUBSTRING(format_type(a.atttypid,a.atttypmod) from '\\(.*\\)')) as DATA_TYPE,\n" +
                    "\tA.atttypmod AS atttypmod \n" +
                    "FROM\n" +
                    "\tpg_catalog.pg_attribute A, pg_type t\n" +
                    "WHERE\n" +
                    "\t1 = 1 \n" +
                    "\tAND A.attrelid = ( SELECT pc.oid FROM pg_class pc,pg_user pu WHERE pc.relowner=pu.usesysid and  relname = '" + tablename + "' and usename='"+String.valueOf(srcDBName).replace("'", "''")+"' ) \n" +
                    "\tAND A.attnum > 0 \n" +
                    "\tAND NOT A.attisdropped \n" +
                    "\tAND A.atttypid = t.oid \n" +
                    "ORDER BY\n" +
                    "\tA.attnum;";
        }
        return sql;
    }
}
