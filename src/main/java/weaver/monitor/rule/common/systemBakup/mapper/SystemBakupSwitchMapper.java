/*
 * Keeps an on/off backup switch in table SYSTEMBAKUP_SWITCH. When the class loads, it creates the
 * table and seeds one row with status '0' if BakupTool reports the table missing. enableBak and
 * closeBak rewrite status and update_time on every row. querySwitch reads the row with the
 * greatest create_time into a SystemBakupSwtich.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import cn.hutool.core.collection.CollUtil;

import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份-备份状态开关表操作类
 */
public class SystemBakupSwitchMapper {

    /**
     * The template is fetched from the Spring context during class initialization, so the context
     * must be ready before this class is first touched. All instances share this one template.
     */
    private static final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * This uses MySQL-style AUTO_INCREMENT, and times are kept as VARCHAR strings rather than date
     * columns.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_SWITCH (id INT AUTO_INCREMENT PRIMARY KEY, status VARCHAR(10), create_time VARCHAR(128), update_time VARCHAR(128))";

    /**
     * "where id is not null" matches every row. Status '1' is enabled and '0' is closed; update_time
     * is bound to the time of each change.
     */
    public static String ENABLE_BAK = "update SYSTEMBAKUP_SWITCH set status = '1' ,update_time = ? where id is not null ";

    /**
     * This mirrors ENABLE_BAK but writes status '0', again on every row.
     */
    public static String CLOSE_BAK = "update SYSTEMBAKUP_SWITCH set status = '0' ,update_time = ? where id is not null ";

    /**
     * create_time is VARCHAR, so "desc" compares strings. The newest row wins only when the time
     * format sorts as text.
     */
    public static String QUERY_TABLE_SQL = "select * from SYSTEMBAKUP_SWITCH order by create_time desc limit 1";

    static {
        //如果表不存在，创建
        boolean flag = BakupTool.checkTableExists("SYSTEMBAKUP_SWITCH");
        // The seeded row starts closed ('0'), so a fresh table reads as disabled and the updates
        // always have a row to change.
        if (!flag) {
            // A failure is logged, not rethrown, so class initialization still completes even if
            // the table is absent.
            try {
                //创建表
                jdbcTemplate.execute(CREATE_TABLE_SQL);
                //插入一条数据
                jdbcTemplate.execute("insert into SYSTEMBAKUP_SWITCH(status,create_time,update_time) values('0','" + TimeUtil.getCurrentTimeString() + "','" + TimeUtil.getCurrentTimeString() + "')");
            } catch (Exception e) {
                // The error is reported twice: once to standard error and once through LoggerUtil.
                e.printStackTrace();
                LoggerUtil.writeErrorLog(e, "\u521b\u5efaSYSTEMBAKUP_SWITCH\u5907\u4efd\u5f00\u5173\u8868\u5f02\u5e38");
            }
        }
    }

    /**
     * 开启备份状态
     */
    public boolean enableBak() {
        // This returns true whenever update throws nothing. The affected-row count is not checked,
        // so an empty table also gives true.
        try {
            jdbcTemplate.update(ENABLE_BAK, TimeUtil.getCurrentTimeString());
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "\u66f4\u65b0SystemBakup_switch\u8868\u629b\u51fa\u5f02\u5e38");
        }
        return false;
    }


    /**
     * 关闭备份状态
     */
    public boolean closeBak() {
        // As in enableBak, false comes only from an exception, after it is logged.
        try {
            jdbcTemplate.update(CLOSE_BAK, TimeUtil.getCurrentTimeString());
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "\u66f4\u65b0SystemBakup_switch\u8868\u629b\u51fa\u5f02\u5e38");
        }
        return false;
    }

    /**
     * 查询备份状态
     */
    public SystemBakupSwtich querySwitch() {
        // With no rows, this empty object is returned with its fields at their defaults.
        SystemBakupSwtich systemBakupSwitch = new SystemBakupSwtich();
        // No catch here, so a query failure propagates to the caller.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(QUERY_TABLE_SQL);
        if (CollUtil.isNotEmpty(list)) {
            Map<String, Object> map = list.get(0);
            // Appending "" turns a null column into the text "null" instead of leaving null.
            String status = map.get("status") + "";
            String createTime = map.get("create_time") + "";
            String updateTime = map.get("update_time") + "";
            systemBakupSwitch.setStatus(status);
            systemBakupSwitch.setCreateTime(createTime);
            systemBakupSwitch.setUpdateTime(updateTime);
            return systemBakupSwitch;
        }
        return systemBakupSwitch;
    }
}
