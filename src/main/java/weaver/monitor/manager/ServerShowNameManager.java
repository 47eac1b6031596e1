package weaver.monitor.manager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 服务在页面上显示的名称：设置了展示名（server_info.show_name）时用展示名，否则用服务名
 */
public class ServerShowNameManager {

    private ServerShowNameManager() {
    }

    public static String getServerShowName(String serverId, String serverName) {
        List<String> showNames = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select show_name from server_info where id=?", String.class, serverId);
        return showNames.isEmpty() || StringUtils.isBlank(showNames.get(0)) ? serverName : showNames.get(0);
    }
}
