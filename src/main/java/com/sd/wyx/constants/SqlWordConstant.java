package com.sd.wyx.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Upper-case SQL reserved words and default-value keywords. A column name in this set is quoted
 * in generated DDL, and a default value in this set is written without quotes.
 */
public class SqlWordConstant {

    public static final Set<String> SQL_WORD = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "NULL", "CURRENT_TIMESTAMP", "CURRENT_TIMESTAMP()", "NOW()", "SYSDATE", "SYSDATE()",
            "CURRENT_DATE", "CURRENT_TIME", "LOCALTIME", "LOCALTIMESTAMP", "SYSTIMESTAMP", "TRUE", "FALSE",
            "ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR",
            "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE",
            "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS",
            "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN",
            "INCREMENT", "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "KEY", "LEVEL",
            "LIKE", "LIMIT", "LOCK", "LONG", "MAXEXTENTS", "MINUS", "MODE", "MODIFY", "NOAUDIT",
            "NOCOMPRESS", "NOT", "NOWAIT", "NUMBER", "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR",
            "ORDER", "PCTFREE", "PRIOR", "PRIVILEGES", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE",
            "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT",
            "START", "SUCCESSFUL", "SYNONYM", "TABLE", "THEN", "TO", "TRIGGER", "TYPE", "UID", "UNION",
            "UNIQUE", "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER",
            "WHERE", "WITH")));

    private SqlWordConstant() {
    }
}
