package com.zalmevel.print.core.service.remote.call;

import com.zalmevel.print.bean.dto.log.PrtLogParam;
import com.zalmevel.print.bean.vo.log.PrtLogResult;
import com.zalmevel.teams.domain.user.SimpleEmployee;

/**
 * 远程调用接口服务
 */
public interface PrtCoreCallPrintService {

    /**
     * 批量统计打印次数
     *
     * @param param    参数
     * @param employee 用户
     * @return 返回值
     */
    PrtLogResult batchQueryPrintCount(PrtLogParam param, SimpleEmployee employee);

}
