package com.zalmevel.common.distribution;

/**
 * ID生成器
 */
public class IdGenerator {
    
    private IdGenerator() {
        // 私有构造函数
    }
    
    /**
     * 生成ID
     */
    public static String generate() {
        // Millisecond time followed by an unpadded random 0 to 9999, so the result length varies.
        return String.valueOf(System.currentTimeMillis()) + 
               String.valueOf((int)(Math.random() * 10000));
    }
    
    /**
     * 生成long类型ID
     */
    public static long generateLong() {
        return System.currentTimeMillis();
    }
}
