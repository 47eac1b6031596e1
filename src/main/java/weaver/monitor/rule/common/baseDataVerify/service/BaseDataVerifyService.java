package weaver.monitor.rule.common.baseDataVerify.service;

import java.util.List;

import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;

/**
 * 一类基础数据校验
 */
public interface BaseDataVerifyService {

    /**
     * @return 未通过的校验项
     */
    List<VerifyResultVO> verify();
}
