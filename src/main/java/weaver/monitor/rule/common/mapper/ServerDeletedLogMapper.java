package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.log.ServerDeleted;

/**
 * 已删除服务的记录（表 server_deleted）
 */
public interface ServerDeletedLogMapper extends BaseMapper<ServerDeleted> {
}
