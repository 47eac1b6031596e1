package weaver.monitor.rule.common.ui.bean;

/**
 * A row of nacos_prop, the config-center properties to be edited per file.
 */
public class NacosProp {
}
