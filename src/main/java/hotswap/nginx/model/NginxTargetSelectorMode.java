/*
 * How a selector picks files: one fixed path or a suffix scan.
 */
package hotswap.nginx.model;

public enum NginxTargetSelectorMode {
        FIXED_FILE,
        CONF_DIR_SCAN
    }
