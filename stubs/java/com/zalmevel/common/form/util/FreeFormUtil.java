// Stand-in for the maker's form utility (not served by a registry): whether a JSON object holds a non-empty value under a key.
package com.zalmevel.common.form.util;

import com.alibaba.fastjson.JSONObject;

public class FreeFormUtil {

    public static boolean checkValueIsNotEmpty(JSONObject object, String key) {
        if (object == null || !object.containsKey(key)) {
            return false;
        }
        Object value = object.get(key);
        return value != null && !value.toString().trim().isEmpty();
    }
}
