/*
 * Null-tolerant string conversion helpers: parseString falls back to a default that may itself be
 * null, and null2String maps null to an empty string.
 */
package com.zalmevel.common.print.util.lang;

import java.io.Serializable;

public class PtStringUtil implements Serializable{

	private static final long serialVersionUID = -3410466562288475401L;

	public static <T, D> String parseString(T obj, D defaultValue) {
        if (obj == null) {
            // A null default yields null, not the text "null".
            if (defaultValue == null)
                return null;
            else
                return String.valueOf(defaultValue);
        }

        return String.valueOf(obj);
    }
    
    public static String null2String(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
