package weaver.monitor.exception;

/**
 * 接口错误码：消息模板，{0} 处填入 ApiException 给出的说明。
 */
public interface ApiErrorCode {
    String getMessage();

    /**
     * 平台内部错误
     */
    enum Internal implements ApiErrorCode {
        DB_INTERNAL_ERROR("数据库内部错误：{0}"),
        AGENT_ERROR("代理异常：{0}");

        private final String message;

        Internal(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
