package weaver.monitor.bean;

import lombok.Data;

/**
 * Oracle 告警检查的一条结果：一个表空间的用量、一个闪回恢复区的用量，或一张大表的段大小（GB）。
 */
@Data
public class OracleDataDTO {
    private String ecology;
    private String cnt;
    private String num;
    private String used;
    private String idle;
    private String userpr;

    private String name;
    private String quota;
    private String usedPercent;
    private String reclatmable;

    private String owner;
    private String segmentName;
    private String countPartitionName;
    private String sizeTable;
    private String sizelob;
    private String sizeIndex;
    private String indexCount;
    private String sumTotal;
}
