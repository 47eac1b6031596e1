package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.NacosProp;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads nacos_prop, the config-center properties to be edited per file.
 */
public class NacosPropManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private NacosPropManager() {
    }

    public static class NacosPropManagerInstance {
        private static final NacosPropManager nacosPropManager = new NacosPropManager();
    }

    public static NacosPropManager getInstance() {
        return NacosPropManagerInstance.nacosPropManager;
    }

    public List<NacosProp> queryByName(String name) {
        String sql = "select * from nacos_prop where name = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(NacosProp.class), name);
    }
}
