/*
 * Maps an element to its grouping key; PrintUtil.listToMap drops elements whose key is null.
 */
package com.zalmevel.common.print.util.common;

/**
 * 从对象中取出分组用的键
 */
public interface KeyFunc<T, K> {
    K getKey(T param);
}
