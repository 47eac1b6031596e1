package weaver.monitor.rule.common.mapper;

import org.apache.ibatis.annotations.Delete;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SyncServerId;

/**
 * 待同步到代理的服务 id（表 sync_serverid）
 */
public interface SyncServerIdMapper extends BaseMapper<SyncServerId> {

    /**
     * 记录（或替换）一条待同步的服务 id
     */
    default int add(String ipPort, String serverId) {
        deleteByIpPort(ipPort);
        return insert(SyncServerId.builder().ipPort(ipPort).serverId(serverId).build());
    }

    @Delete("delete from sync_serverid where ipPort = #{ipPort}")
    int deleteByIpPort(String ipPort);
}
