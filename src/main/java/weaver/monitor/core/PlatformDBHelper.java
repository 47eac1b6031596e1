package weaver.monitor.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.util.SpringContextUtil;

/**
 * 运维平台数据库：类型按数据源 URL（spring.datasource.url）判断；Oracle 没有 auto_increment，用序列加触发器补上。
 */
public class PlatformDBHelper {
    private static volatile PlatformDBType dbType;

    public static PlatformDBType getDbType() {
        if (dbType == null) {
            String url = SpringContextUtil.getApplicationContext().getEnvironment().getProperty("spring.datasource.url", "").toLowerCase();
            if (url.startsWith("jdbc:oracle:")) {
                dbType = PlatformDBType.ORACLE;
            } else if (url.startsWith("jdbc:postgresql:")) {
                dbType = PlatformDBType.PG;
            } else if (url.startsWith("jdbc:h2:")) {
                dbType = PlatformDBType.H2;
            } else {
                dbType = PlatformDBType.MYSQL;
            }
        }
        return dbType;
    }

    /**
     * 在 initSqls 后追加：表 table 的列 column 在插入时未给值则取序列的下一个值（Oracle）。
     */
    public static void dbAdaptationActuatorFor_auto_increment(String table, String column, List<String> initSqls) {
        String tableName = table.toUpperCase();
        String columnName = column.toUpperCase();
        String sequence = "SEQ_" + tableName;
        initSqls.add("CREATE SEQUENCE " + sequence + " START WITH 1 INCREMENT BY 1");
        initSqls.add("CREATE OR REPLACE TRIGGER TRG_" + tableName + " BEFORE INSERT ON " + tableName
                + " FOR EACH ROW WHEN (NEW." + columnName + " IS NULL) BEGIN SELECT " + sequence
                + ".NEXTVAL INTO :NEW." + columnName + " FROM DUAL; END;");
    }

    /**
     * 同上，立即在 jdbcTemplate 上执行。
     */
    public static void dbAdaptationActuatorFor_auto_increment(String table, String column, JdbcTemplate jdbcTemplate) {
        List<String> sqls = new ArrayList<>();
        dbAdaptationActuatorFor_auto_increment(table, column, sqls);
        for (String sql : sqls) {
            jdbcTemplate.execute(sql);
        }
    }
}
