// Stand-in for the maker's Spring context accessor (not served by a registry): looks beans up in this program's context.
package com.zalmevel.framework.context;

import weaver.monitor.util.SpringContextUtil;

public class WeaverSpringContext {

    /**
     * The bean of that type, or null when the context has none (or is not started).
     */
    public static <T> T getBean(Class<T> clazz) {
        if (SpringContextUtil.getApplicationContext() == null) {
            return null;
        }
        return SpringContextUtil.getApplicationContext().getBeanProvider(clazz).getIfAvailable();
    }
}
