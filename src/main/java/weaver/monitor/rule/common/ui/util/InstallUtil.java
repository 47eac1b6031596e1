package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

/**
 * The micro-service list of the installed package: InstallConstant.SERVER_MAP, the cache of
 * micro_server that MicroServerManager fills. An empty cache is filled before it is read.
 */
public class InstallUtil {

    /**
     * 服务名 → 服务关系
     */
    public static Map<String, ServerRelation> parseServer() {
        if (InstallConstant.SERVER_MAP.isEmpty()) {
            MicroServerManager.getInstance().initCache();
        }
        return InstallConstant.SERVER_MAP;
    }

    public static List<ServerRelation> getServerRelations() {
        return new ArrayList<>(parseServer().values());
    }
}
