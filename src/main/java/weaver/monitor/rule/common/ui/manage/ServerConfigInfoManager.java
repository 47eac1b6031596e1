package weaver.monitor.rule.common.ui.manage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.ServerConfigInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Push history of config files, one row per key and push (table server_config_info_history).
 * Deleted rows are never read.
 */
public class ServerConfigInfoManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ServerConfigInfoManager() {
    }

    public static class ServerConfigInfoManagerInstance {
        private static final ServerConfigInfoManager serverConfigInfoManager = new ServerConfigInfoManager();
    }

    public static ServerConfigInfoManager getInstance() {
        return ServerConfigInfoManagerInstance.serverConfigInfoManager;
    }

    public void saveHistoryBatch(List<ServerConfigInfo> serverConfigInfoList) {
        String sql = "insert into server_config_info_history (data_id, `group`, `key`, `value`, old_value, type, operation, file_path, last_modify_time) values (?,?,?,?,?,?,?,?,?)";
        List<Object[]> args = new ArrayList<>();
        for (ServerConfigInfo info : serverConfigInfoList) {
            args.add(new Object[]{info.getDataId(), info.getGroup(), info.getKey(), info.getValue(), info.getOldValue(),
                    info.getType(), info.getOperation(), info.getFilePath(), info.getLastModifyTime()});
        }
        jdbcTemplate.batchUpdate(sql, args);
    }

    /**
     * The value of the key in the latest push of the file, or null when it was never pushed.
     */
    public String queryLastModifyValue(String fileName, String key) {
        String sql = "select `value` from server_config_info_history where deleted = 0 and data_id = ? and `key` = ? order by id desc";
        List<String> list = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), fileName, key);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * How many files directly in this folder have a recorded push.
     */
    public Integer countByPath(String path) {
        String dir = path.endsWith(File.separator) ? path : path + File.separator;
        String sql = "select distinct file_path from server_config_info_history where deleted = 0 and file_path like ?";
        List<String> list = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), dir + "%");
        int count = 0;
        for (String filePath : list) {
            if (filePath.startsWith(dir) && !filePath.substring(dir.length()).contains(File.separator)) {
                count++;
            }
        }
        return count;
    }

    public boolean checkFileIsExsit(String filePath) {
        String sql = "select count(*) from server_config_info_history where deleted = 0 and file_path = ?";
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, filePath);
        return count != null && count > 0;
    }
}
