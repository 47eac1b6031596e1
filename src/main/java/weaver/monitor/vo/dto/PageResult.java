package weaver.monitor.vo.dto;

import java.util.List;

import lombok.Data;

/**
 * 一页数据：当前页的行、总条数、页码（从 1 开始）与每页条数
 */
@Data
public class PageResult<T> {
    private List<T> list;
    private long total;
    private int page;
    private int pageSize;
}
