package com.zalmevel.print.core.util;

import com.zalmevel.print.core.api.comment.PrtCommentApiService;

/**
 * Bean初始化工具类
 */
public class BeanInitUtil {

    /**
     * 获取意见处理类
     *
     * @param module 业务类型
     * @return 意见api服务
     */
    public static PrtCommentApiService getPrtCommentApiService(String module) {

        return null;
    }
}
