package com.zalmevel.common.print.util.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil implements Serializable {
	private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);
	private static final long serialVersionUID = -3470537011416088329L;

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * 将object转换为对应类型，用于克隆对象。
	 * @param obj 参数
	 * @param outClass 对应类型
	 * @return 对应类型
	 * @param <T> 泛型返回值
	 */
	public static <T> T transformObj(Object obj, Class<T> outClass){
		// Round-trips through fastjson text to produce a new outClass instance, carrying over only
		// what fastjson serialises.
		return JSON.parseObject(JSON.toJSONString(obj) , outClass);
	}

	/**
	 * 判断文本内容是否是json
	 * @param content 文本内容
	 * @return 是否是json
	 */
	public static boolean isJsonObj(String content){
		try{
			// Any exception from parsing makes the result false.
			JSONObject.parseObject(content);
			return true;
		} catch (Exception e){
			return false;
		}
	}

	/**
	 * 转为字符串
	 * @return json str，失败时为null
	 */
	public static String toString(Object obj) {
		try {
			return OBJECT_MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			log.error("JsonProcessingException error ", e);
			return null;
		}
	}

	/**
	 * 转为字符串
	 * @param value 参数
	 * @return json str
	 * @throws JsonProcessingException 异常
	 */
	public static String toJsonStringByJackson(Object value) throws JsonProcessingException {
		// This setting stays on the shared OBJECT_MAPPER, so after the first call toString also
		// omits null fields.
		OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return OBJECT_MAPPER.writeValueAsString(value);
	}

}
