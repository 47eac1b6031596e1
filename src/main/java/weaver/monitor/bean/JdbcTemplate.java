package weaver.monitor.bean;

import javax.sql.DataSource;

/**
 * 运维平台数据库的 JdbcTemplate。
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {
    public JdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
