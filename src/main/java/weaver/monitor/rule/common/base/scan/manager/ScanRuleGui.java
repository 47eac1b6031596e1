package weaver.monitor.rule.common.base.scan.manager;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;

/**
 * 一条扫描规则：用哪个扫描模式取得结果、用哪个适配器筛出行，以及从一行中取出哪些值。
 * scanRuleMethod 的 params[0] 为一行按空白拆分后的列，params[1] 为该进程已有的 ServerInfoBuilder。
 */
public interface ScanRuleGui {

    Object scanRuleMethod(Object... params) throws ScanRuleException;

    ScanMode getScanMode();

    ScanAdapter getScanAdapter();

    String getScanRuleName();
}
