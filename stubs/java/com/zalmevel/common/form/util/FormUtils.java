// Stand-in for the maker's form utilities (not served by a registry): a fluent map builder and a list factory.
package com.zalmevel.common.form.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormUtils {

    public static MapBuilder newHashMap() {
        return new MapBuilder();
    }

    @SafeVarargs
    public static <E> List<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static class MapBuilder {
        private final Map<Object, Object> map = new HashMap<>();

        public MapBuilder put(Object key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<Object, Object> builder() {
            return map;
        }
    }
}
