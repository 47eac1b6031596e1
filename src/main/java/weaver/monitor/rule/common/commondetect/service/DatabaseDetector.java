package weaver.monitor.rule.common.commondetect.service;

import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;

/**
 * 业务数据库参数检测。结果数据的 error、warning 两项为不符合要求的说明，
 * 每条形如“数据库,概要,详情”。
 */
public interface DatabaseDetector {

    /**
     * 检测运维平台记录的公共库（eteams）实例及各服务的数据库
     */
    MethodResultDTO<Map<String, List<String>>> parameterDetect();

    /**
     * 检测给定的连接；每项含 connection、address，可含 dbName、taskId
     */
    MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection,
                                                               List<Map<String, Object>> eteamsConnection);
}
