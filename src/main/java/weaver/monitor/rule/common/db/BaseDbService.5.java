package weaver.monitor.rule.common.db;

import java.util.List;
import org.springframework.util.CollectionUtils;
import weaver.monitor.rule.common.entity.SystenArea;
import weaver.monitor.rule.common.mapper.SystemAreaMapper;
import weaver.monitor.util.SpringContextUtil;

public class BaseDbService {

    /**
     * Looked up from the Spring context when the instance is built, so the context must be ready
     * before construction.
     */
    private SystemAreaMapper systemAreaMapper = (SystemAreaMapper)SpringContextUtil.getBean(SystemAreaMapper.class);

    /**
     * Adds the default system_area rows to the init statements when the table has no rows
     * or cannot be read.
     */
    private void systemViewInit(List<String> initSqls) {
        // Starts as null so that a failing query leaves it null, which the check below treats as
        // an empty table.
        List<SystenArea> systenAreas = null;
        try {
            // A null wrapper puts no condition on the query, so this reads every row.
            systenAreas = systemAreaMapper.selectList(null);
        } catch (Exception e) {
            // a failed query is treated like an empty table
        }
        // isEmpty is true for both null and an empty list. A single existing row skips every
        // insert, so a partly filled table is never topped up.
        if (CollectionUtils.isEmpty(systenAreas)) {
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 1,'c', NULL,  0, 'single');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 2,'pc', NULL,  0, 'single');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 6,'网关服务', NULL, 0, 'List')");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 4,'业务服务区域', 'E10_MICRO',  0, 'List');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 5,'周边服务区域', 'around_server', 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 17,'企业微信/钉钉API接口', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 18,'云端消息推送接口', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 19,'数据库', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 20,'即时通讯', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 21,'ELK', 'E10_ELK', 0, 'List');");
        }

    }
}
