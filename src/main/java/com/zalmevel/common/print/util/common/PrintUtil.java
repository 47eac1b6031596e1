/*
 * Static helpers for print code, built on hutool's ObjectUtil so that isNotEmpty and the other
 * emptiness checks are inherited. The check methods turn an exception from Assert.notEmpty into a
 * boolean, and the parse methods return null or a default instead of a number. partition cuts a
 * list into consecutive chunks, and listSelectByList and batchApplyByIds run a caller function
 * once per chunk.
 */
package com.zalmevel.common.print.util.common;

import cn.hutool.core.util.ObjectUtil;

import com.zalmevel.common.print.util.lang.Assert;
import com.zalmevel.common.print.util.lang.PtStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class PrintUtil extends ObjectUtil {

    public static final String PRT_MARK_INFO = "WEAVER-PRINT";

    public PrintUtil() {
    }

    /**
     * Returns true when Assert.notEmpty accepts the arguments and false when it throws any
     * Exception; the exception is swallowed.
     */
    public static boolean checkNotEmpty(Object... param) {
        try {
            Assert.notEmpty("error", param);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkEmpty(Object... param) {
        try {
            Assert.notEmpty("error", param);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Null or empty text yields null; any other non-numeric text, such as "12a", throws
     * NumberFormatException.
     */
    public static Long parseLong(String objId) {
        return objId != null && !objId.isEmpty() ? Long.parseLong(objId) : null;
    }

    /**
     * The value is first turned into text by null2String; text that Integer.parseInt rejects, such
     * as "12a", returns defaultValue.
     */
    public static int parseInt(Object value, int defaultValue) {
        String str = PtStringUtil.null2String(value);
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static <T> String parseString(T objId) {
        return objId == null ? null : String.valueOf(objId);
    }

    /**
     * Null input also returns false, because Long.parseLong(null) throws NumberFormatException.
     */
    public static boolean isLongType(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Items keep their input order within each group, items whose key is null are dropped, and an
     * empty list gives an empty map.
     */
    public static <K, V> Map<K, List<V>> listToMap(List<V> list, KeyFunc<V, K> keyFunc) {
        Map<K, List<V>> result = new HashMap<>(4);
        if (isNotEmpty(list)) {
            for (V item : list) {
                K key = keyFunc.getKey(item);
                if (key != null) {
                    if (!result.containsKey(key)) {
                        result.put(key, new ArrayList<>());
                    }
                    result.get(key).add(item);
                }
            }
        }
        return result;
    }

    /**
     * Unlike listToMap, Collectors.groupingBy throws NullPointerException on a null key, and a
     * null list throws too.
     */
    public static <K, V> Map<K, List<V>> toMapList(List<V> list, Function<V, K> func) {
        return list.stream().collect(Collectors.groupingBy(func));
    }

    public static <T, V> List<V> listToList(List<T> list, Function<T, V> func) {
        List<V> resultList = new ArrayList<>();
        if (isNotEmpty(list)) {
            list.forEach(t -> resultList.add(func.apply(t)));
        }
        return resultList;
    }

    /**
     * With 2500 ids and partitionSize 1000, func runs on chunks of 1000, 1000 and 500, and the
     * non-empty results are joined in chunk order. A partitionSize of 0 or less makes partition
     * return no chunks, so the result is empty.
     */
    public static <T, L, V> List<T> listSelectByList(List<L> ids, int partitionSize, Function<List<L>, List<T>> func) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            List<T> list = new ArrayList<>();
            List<List<L>> partition = partition(ids, partitionSize);
            partition.forEach(partitionList -> {
                List<T> tempList = func.apply(partitionList);
                if (CollectionUtils.isNotEmpty(tempList)) {
                    list.addAll(tempList);
                }
            });
            return list;
        }
    }

    public static <T, L> void batchApplyByIds(List<L> ids, int partitionSize, Function<List<L>, T> func) {
        if (!CollectionUtils.isEmpty(ids)) {
            List<List<L>> partition = partition(ids, partitionSize);
            partition.forEach(func::apply);
        }
    }

    /**
     * A null mapped value is kept as a null entry only when addNull is true; otherwise it is
     * skipped.
     */
    public static <T, V> List<V> listToList(List<T> list, Function<T, V> func, boolean addNull) {
        List<V> resultList = new ArrayList<>();
        if (isNotEmpty(list)) {
            list.forEach(t -> {
                V apply = func.apply(t);
                if (apply == null) {
                    if (addNull) {
                        resultList.add(null);
                    }
                } else {
                    resultList.add(apply);
                }

            });
        }

        return resultList;
    }

    public static <T> List<List<T>> partition(List<T> list, int splitSize) {
        List<List<T>> result = new ArrayList<>();
        if (ObjectUtil.isNotEmpty(list) && splitSize > 0) {
            // A list no longer than splitSize is returned as the single chunk itself, not as a
            // copy.
            if (list.size() <= splitSize) {
                result.add(list);
            } else {
                // Ceiling division: 2500 items with splitSize 1000 give 2 full chunks plus a
                // remainder, so splitNum is 3 and the last chunk holds items 2000 to 2499.
                int splitNum = list.size() % splitSize == 0 ? list.size() / splitSize : list.size() / splitSize + 1;

                for (int i = 0; i < splitNum; ++i) {
                    if (i < splitNum - 1) {
                        // Chunks are subList views of the source list, so their behaviour is
                        // undefined if the source is structurally changed.
                        result.add(list.subList(i * splitSize, (i + 1) * splitSize));
                    } else {
                        result.add(list.subList(i * splitSize, list.size()));
                    }
                }
            }
        }

        return result;
    }

    public static String getSafeString(String s) {
        return s != null && !s.isEmpty() ? s : "";
    }

    /**
     * For info "x" this yields "WEAVER-PRINT x: ", the same text as PRT_MARK_INFO.
     */
    public static String generatePrtMarkInfo(String info) {
        return "WEAVER-PRINT " + info + ": ";
    }

}
