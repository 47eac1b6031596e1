package com.zalmevel.common.distribution;

import java.util.concurrent.atomic.AtomicLong;

/**
 * ID生成器
 */
public class IdGenerator {
    
    private static final AtomicLong LAST_LONG_ID = new AtomicLong();
    
    private IdGenerator() {
        // 私有构造函数
    }
    
    /**
     * 生成ID
     */
    public static String generate() {
        // Millisecond time (from generateLong, so never repeated) followed by an unpadded random 0
        // to 9999, so the result length varies.
        return String.valueOf(generateLong()) + 
               String.valueOf((int)(Math.random() * 10000));
    }
    
    /**
     * 生成long类型ID
     */
    public static long generateLong() {
        return LAST_LONG_ID.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
    }
}
