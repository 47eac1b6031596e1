/*
 * Fails fast on the first argument that PrintUtil.isEmpty reports as empty, throwing
 * IllegalArgumentException with the caller's message; calling notEmpty with nothing after the
 * message passes.
 */
package com.zalmevel.common.print.util.lang;

import com.zalmevel.common.print.util.common.PrintUtil;

import java.io.Serializable;

/**
 * 检验工具类
 */
public class Assert implements Serializable{
    
	private static final long serialVersionUID = -8066776488107946380L;

	/**
     * 断言不能为空
     * @param errorMessage 错误信息
     * @param params 要检验的参数
     */
    public static void notEmpty(String errorMessage, Object... params) throws IllegalArgumentException{
        
        for (Object param : params) {
            if (PrintUtil.isEmpty(param)) {
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }
}
