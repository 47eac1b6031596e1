package weaver.monitor.model;

/**
 * 业务异常：错误码、可改写的消息，以及负责处理此类问题的人（errName）。
 */
public class BaseException extends RuntimeException {
    private final String code;
    private String message;
    private String errName;

    public BaseException(String code, String message) {
        this(code, message, null);
    }

    public BaseException(int code, String message) {
        this(String.valueOf(code), message);
    }

    public BaseException(String code, String message, String errName) {
        super(message);
        this.code = code;
        this.message = message;
        this.errName = errName;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrName() {
        return errName;
    }

    public void setErrName(String errName) {
        this.errName = errName;
    }
}
