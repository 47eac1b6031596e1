package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;

public interface LogginfLevelConfigMapper extends BaseMapper<LoggingLevelConfig> {
}
