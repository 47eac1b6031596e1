package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.leveldb.WeaverImLeveldbNodeInfo;

/**
 * weaver-im-leveldb 主从节点（表 weaver_im_leveldb_node_info）
 */
public interface WeaverImLeveldbNodeInfoMapper extends BaseMapper<WeaverImLeveldbNodeInfo> {
}
