package weaver.monitor.rule.common.base.scan.manager;

import java.util.regex.Pattern;

/**
 * 扫描规则的公共部分：规则所用的扫描模式与适配器，以及按正则校验取出的值。
 */
public abstract class ScanRuler {

    protected ScanMode scanMode;

    protected ScanAdapter scanAdapter;

    /**
     * 整个值与正则完全匹配时为 true
     */
    protected boolean matching(String value, String regular) {
        return Pattern.compile(regular).matcher(value).matches();
    }
}
