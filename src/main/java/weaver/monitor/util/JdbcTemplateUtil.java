package weaver.monitor.util;

import java.sql.DatabaseMetaData;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;

/**
 * 运维平台数据库（Spring 容器中的 JdbcTemplate）的类型与分页查询。
 */
public class JdbcTemplateUtil {
    private static volatile String dataBaseName;

    /**
     * 数据库产品名，如 H2、MySQL、PostgreSQL、Oracle
     */
    public static String getDataBaseName() {
        if (dataBaseName == null) {
            try {
                dataBaseName = JdbcUtils.extractDatabaseMetaData(jdbcTemplate().getDataSource(),
                        DatabaseMetaData::getDatabaseProductName);
            } catch (MetaDataAccessException e) {
                throw new IllegalStateException("无法取得运维平台数据库类型", e);
            }
        }
        return dataBaseName;
    }

    /**
     * 分页查询，每行为列名到值的 Map
     */
    @SuppressWarnings("unchecked")
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] args, Integer page, Integer size) {
        return queryListForPage(sql, args, (RowMapper<T>) new ColumnMapRowMapper(), page, size);
    }

    /**
     * 取第 page 页（从 1 起），page 或 size 为 null 时不分页；计数与分页规则见 UpBaseMapper.queryForPage
     */
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] args, RowMapper<T> rowMapper, Integer page, Integer size) {
        String listSql = page != null && size != null ? sql + " limit ? offset ?" : sql;
        return SpringContextUtil.getBean(UpBaseMapper.class).queryForPage(listSql, "select count(*) from (" + sql + ") t", args, page, size, rowMapper);
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 按数据库产品名判断平台数据库类型
     */
    public static class DataBaseName {
        public static boolean isH2() {
            return "H2".equalsIgnoreCase(getDataBaseName());
        }

        public static boolean isMysql() {
            String name = getDataBaseName();
            return "MySQL".equalsIgnoreCase(name) || "MariaDB".equalsIgnoreCase(name);
        }
    }
}
