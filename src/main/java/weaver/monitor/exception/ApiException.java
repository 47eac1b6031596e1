package weaver.monitor.exception;

import java.text.MessageFormat;

/**
 * 接口异常：消息为错误码的模板填入参数后的文字。
 */
public class ApiException extends RuntimeException {
    public ApiException(ApiErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args));
    }
}
