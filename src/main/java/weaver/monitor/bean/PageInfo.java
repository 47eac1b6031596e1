package weaver.monitor.bean;

import java.util.List;

import lombok.Data;

/**
 * 分页查询结果：当前页内容、当前页条数、页码、每页条数、总页数、总条数。
 */
@Data
public class PageInfo<T> {
    private List<T> content;
    private Integer elementTotalSize;
    private Integer page;
    private Integer size;
    private Integer totalPage;
    private Integer totalSize;
}
