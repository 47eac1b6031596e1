/*
 * Holds only static string constants for print comments. Four values pick which records to use:
 * last, first, all, or the last one of each person. Four more name what to show: user, time,
 * content, signature. One is the key under which comments are cached.
 */
package com.zalmevel.print.bean.constant.comment;

import java.io.Serializable;

/**
* @Description: 描述：批注相关常量
**/
public class PrtCommentConstant implements Serializable {

	private static final long serialVersionUID = 2650327976446893522L;
	/**
	 * 最后一次评论
	 */
	public static final String LAST_RECORDER = "last";
	/**
	 * 第一次评论
	 */
	public static final String FIRST_RECORDER = "first";
	/**
	 * 所有评论
	 */
	public static final String ALL_RECORDER = "all";
	/**
	 * 每个人最后一次评论
	 */
	public static final String LAST_OF_EVERYONE_RECORDER = "lastOfEveryone";
	/**
	 * 展示类型：人员
	 */
	public static final String SHOW_TYPE_USER = "user";
	/**
	 * 展示类型：时间
	 */
	public static final String SHOW_TYPE_TIME = "time";
	/**
	 * 展示类型：内容
	 */
	public static final String SHOW_TYPE_CONTENT = "content";
	/**
	 * 展示类型：签名
	 */
	public static final String SHOW_TYPE_SIGNATURE = "signature";
	/**
	 * 批注缓存key
	 */
	public static final String COMMENT_CACHE_KEY = "commentCacheKey";
}
