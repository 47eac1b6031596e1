package com.zalmevel.teams.print.service;

import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.util.List;
import java.util.Map;

/**
 * Rows come back as string-to-string maps, so numbers and dates arrive already as text.
 */
public interface PrintDataService {
	/**
	 * 调用接口拿到返回的数据
	 *
	 * @param relatedInterface
	 * @param relatedId
	 * @param primaryKey
	 * @param appId
	 * @param params
	 * @return
	 */
	List<Map<String, String>> queryCommentByPrintService(String relatedInterface, Long relatedId, String primaryKey, String appId,
													Map<String, Object> params, SimpleEmployee currentUser);
}
