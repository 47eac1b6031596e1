package hotswap.nginx.model;

/**
 * Chooses the edit the executor makes on each matched file.
 */
public enum NginxRuleType {
        TEXT_REPLACE,
        ADD_LOCATION_AFTER_ANCHOR
    }
