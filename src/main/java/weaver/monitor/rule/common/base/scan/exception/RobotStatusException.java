package weaver.monitor.rule.common.base.scan.exception;

/**
 * 代理（robot）无法访问或返回失败时抛出，调用方据此把监控状态记为失联。
 */
public class RobotStatusException extends Exception {

    public RobotStatusException(String message) {
        super(message);
    }
}
