package weaver.monitor.model;

import lombok.Data;

/**
 * 接口应答：是否成功、应答码（成功为 200）、消息和数据。
 * gjh（国际化）：平台以中文为基础语言，多语言标签以中文原文为键，基础语言下的文字即原文，故原样返回。
 */
@Data
public class HttpResponse<T> {
    private static final String SUCCESS_CODE = "200";

    private Boolean success;
    private String code;
    private String msg;
    private T data;

    public static <T> HttpResponse<T> createInstance(T data) {
        HttpResponse<T> response = new HttpResponse<>();
        response.setSuccess(true);
        response.setCode(SUCCESS_CODE);
        response.setData(data);
        return response;
    }

    public static HttpResponse<Object> createInstance(String msg, String code) {
        HttpResponse<Object> response = new HttpResponse<>();
        response.setSuccess(SUCCESS_CODE.equals(code));
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }

    public static String gjhStringBuilder(String text) {
        return text;
    }

    public static Object getResponseGjh(Object data) {
        return data;
    }
}
