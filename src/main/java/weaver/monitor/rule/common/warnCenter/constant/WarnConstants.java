/*
 * Integer codes shared by the alert center. They fall into three groups, each numbered from a
 * small base: query ways 1 to 6, option categories 0 to 3, and after-warning operation types 0 to
 * 4.
 */
package weaver.monitor.rule.common.warnCenter.constant;

/**
 * 告警中心常量
 */
public class WarnConstants {

    /**
     * Query-way codes select how a warn option's value is obtained: Java, SQL, or per-field
     * difference and averages over fixed minute windows.
     */
    public static final int WARN_OPTION_QUERY_WAY_JAVA = 1;

    public static final int WARN_OPTION_QUERY_WAY_SQL = 2;

    public static final int WARN_OPTION_QUERY_WAY_1_MIN_FIELD_DIFF = 3;

    public static final int WARN_OPTION_QUERY_WAY_6_MIN_FIELD_AVG = 4;

    public static final int WARN_OPTION_QUERY_WAY_1_MIN_FIELD_AVG = 5;

    public static final int WARN_OPTION_QUERY_WAY_3_MIN_FIELD_AVG = 6;

    public static final int WARN_OPTION_CATEGORY_ALL = 0;

    public static final int WARN_OPTION_CATEGORY_APP_SERVER = 1;

    public static final int WARN_OPTION_CATEGORY_MACHINE = 2;

    public static final int WARN_OPTION_CATEGORY_AROUND_SERVER = 3;

    /**
     * Values in this group overlap the category codes, so a number alone does not say which group
     * it belongs to.
     */
    public static final int WARN_AFTER_OPERATION_TYPE_CLASS = 0;

    public static final int WARN_AFTER_OPERATION_TYPE_DELETELOG = 1;

    public static final int WARN_AFTER_OPERATION_TYPE_RESTART = 2;

    public static final int WARN_AFTER_OPERATION_TYPE_OUTPUT_THREAD        = 3;

    public static final int WARN_AFTER_OPERATION_TYPE_OUTPUT_CPU_TOP_THREAD = 4;
}
