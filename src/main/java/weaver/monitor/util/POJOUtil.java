package weaver.monitor.util;

import java.util.Map;

import cn.hutool.core.bean.BeanUtil;

/**
 * 把 bean 转成以属性名为键的 Map，值为 null 的属性也保留。
 */
public class POJOUtil {
    public static Map<String, Object> beanToMap(Object bean) {
        return BeanUtil.beanToMap(bean);
    }
}
