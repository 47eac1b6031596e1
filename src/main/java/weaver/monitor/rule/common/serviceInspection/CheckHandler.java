package weaver.monitor.rule.common.serviceInspection;

/**
 * 一种比较方式：actualValue 为读到的实际值，standardValue 为规则的标准值，符合要求时返回 true。
 */
public interface CheckHandler {

    boolean check(String actualValue, String standardValue);
}
