package weaver.monitor.util;

import weaver.monitor.model.HttpResponse;

/**
 * 接口应答的快捷构造。
 */
public class ResponseUtil {

    /**
     * 失败应答：code 为应答码，msg 为失败原因。
     */
    public static HttpResponse<Object> fail(String code, String msg) {
        return HttpResponse.createInstance(msg, code);
    }
}
