package weaver.monitor.rule.common.ui.bean;

import java.util.List;

import lombok.Data;

/**
 * 一页查询结果：当前页数据、总条数、总页数、页码（从 1 开始）与每页条数。
 */
@Data
public class PageBean<T> {
    private List<T> list;
    private long total;
    private int pages;
    private Integer pageNum;
    private Integer pageSize;
}
