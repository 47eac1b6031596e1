package weaver.monitor.rule.common.exception;

/**
 * 配置中心的配置不存在或内容为空
 */
public class EmptyContentException extends Exception {

    public EmptyContentException(String message) {
        super(message);
    }
}
