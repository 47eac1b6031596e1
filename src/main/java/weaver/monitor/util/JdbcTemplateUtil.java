package weaver.monitor.util;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

import weaver.monitor.bean.PageInfo;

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
     * 先查总数，再在 sql 后加 limit ? offset ? 取第 page 页（从 1 起）。size 不大于 0 时按 10 条；
     * page 小于 1 时取第 1 页，超出时取最后一页；page 或 size 为 null 时不分页。总数为 0 时各计数都为 0。
     */
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] args, RowMapper<T> rowMapper, Integer page, Integer size) {
        JdbcTemplate jdbcTemplate = jdbcTemplate();
        Object[] queryArgs = args == null ? new Object[0] : args;
        Integer total = jdbcTemplate.queryForObject("select count(*) from (" + sql + ") t", Integer.class, queryArgs);
        int totalSize = total == null ? 0 : total;
        PageInfo<T> pageInfo = new PageInfo<>();
        if (totalSize == 0) {
            pageInfo.setContent(new ArrayList<>());
            pageInfo.setElementTotalSize(0);
            pageInfo.setPage(0);
            pageInfo.setSize(0);
            pageInfo.setTotalPage(0);
            pageInfo.setTotalSize(0);
            return pageInfo;
        }
        Integer totalPage = null;
        String listSql = sql;
        Object[] listArgs = queryArgs;
        if (page != null && size != null) {
            size = size <= 0 ? 10 : size;
            totalPage = (totalSize + size - 1) / size;
            page = Math.min(Math.max(page, 1), totalPage);
            listSql = sql + " limit ? offset ?";
            listArgs = new Object[queryArgs.length + 2];
            System.arraycopy(queryArgs, 0, listArgs, 0, queryArgs.length);
            listArgs[queryArgs.length] = size;
            listArgs[queryArgs.length + 1] = (page - 1) * size;
        }
        List<T> list = jdbcTemplate.query(listSql, rowMapper, listArgs);
        pageInfo.setContent(list);
        pageInfo.setElementTotalSize(list.size());
        pageInfo.setPage(page);
        pageInfo.setSize(size);
        pageInfo.setTotalPage(totalPage);
        pageInfo.setTotalSize(totalSize);
        return pageInfo;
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
