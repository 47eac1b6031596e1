package com.zalmevel.print.core.api.comment;

import com.zalmevel.print.bean.param.comment.PrtCommentParam;
import com.zalmevel.print.bean.result.comment.PrtCommentResult;
import com.zalmevel.teams.domain.user.SimpleEmployee;

/**
 * 意见服务接口层
 */
public interface PrtCommentApiService {

    /**
     * 获取节点意见
     * @param requestParam 查询意见参数
     * @param employee     当前用户
     * @return 节点意见结果
     */
    PrtCommentResult queryNodeComment(PrtCommentParam requestParam, SimpleEmployee employee);

}
