package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.log.ServerLogManager;

public interface ServerLogManagerMapper extends BaseMapper<ServerLogManager> {
}
