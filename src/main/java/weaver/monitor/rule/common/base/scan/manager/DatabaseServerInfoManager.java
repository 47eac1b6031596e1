package weaver.monitor.rule.common.base.scan.manager;

import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 数据库服务（表 server_info_database）
 */
public class DatabaseServerInfoManager {

    private static class DatabaseServerInfoManagerHolder {
        private static final DatabaseServerInfoManager HOLDER = new DatabaseServerInfoManager();
    }

    public static DatabaseServerInfoManager getInstance() {
        return DatabaseServerInfoManagerHolder.HOLDER;
    }

    private DatabaseServerInfoManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 数据库服务及其所在机器，没有时为 null
     */
    public DatabaseServerInfo getDatabaseServerInfoById(String id) {
        List<DatabaseServerInfo> infos = jdbcTemplate().query("select * from server_info_database where id=?",
                new BeanPropertyRowMapper<>(DatabaseServerInfo.class), id);
        if (infos.isEmpty()) {
            return null;
        }
        DatabaseServerInfo info = infos.get(0);
        info.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(info.getMachineId()));
        return info;
    }

    /**
     * 保存检测得到的服务状态和代理状态
     */
    public void updateServerStatus(DatabaseServerInfo info) {
        jdbcTemplate().update("update server_info_database set serverstatus=?, monitorstatus=?, update_time=? where id=?",
                info.getServerstatus(), info.getMonitorstatus(), new Date(), info.getId());
    }
}
