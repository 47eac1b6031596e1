package weaver.monitor.rule.common.ui.util;

/**
 * 分页计算。
 */
public class PageUtil {

    private PageUtil() {
    }

    /**
     * 总页数：总条数除以每页条数，向上取整。
     */
    public static int getTotalPage(long total, int pageSize) {
        return (int) ((total + pageSize - 1) / pageSize);
    }
}
