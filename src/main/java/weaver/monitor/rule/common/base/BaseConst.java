package weaver.monitor.rule.common.base;

/**
 * 用户体验记录（USER_EXP_INFO、USER_EXP_BASE_INFO）的常量
 */
public class BaseConst {

    /**
     * 每条体验记录默认记录的页面（url）个数，即表中 P1..PN、PS1..PSN 列的 N
     */
    public static final int DEFAULT_EXP_URL_COUNT = 5;

    private BaseConst() {
    }
}
