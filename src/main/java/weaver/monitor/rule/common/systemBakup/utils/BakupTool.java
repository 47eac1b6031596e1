package weaver.monitor.rule.common.systemBakup.utils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份模块的公共方法。
 */
public class BakupTool {

    private BakupTool() {
    }

    /**
     * 平台数据库中是否已有该表（表名按原样、大写、小写各查一次）
     */
    public static boolean checkTableExists(String tableName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Boolean exists = jdbcTemplate.execute((ConnectionCallback<Boolean>) connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, name, new String[]{"TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        });
        return Boolean.TRUE.equals(exists);
    }
}
