package weaver.monitor.rule.common.base.scan.exception;

/**
 * 扫描规则无法从一行扫描结果中取出所需的值时抛出。
 */
public class ScanRuleException extends Exception {

    public ScanRuleException(String message) {
        super(message);
    }

    public ScanRuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
