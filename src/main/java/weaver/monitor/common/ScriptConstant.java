package weaver.monitor.common;

/**
 * 平台下发脚本的约定。
 */
public class ScriptConstant {
    /**
     * 脚本在标准输出中用它把结果 JSON（如 {"reason": "..."}）与其他输出隔开，解析前去掉
     */
    public static final String SCRIPT_RESULT_SEPARATOR = "##SCRIPT_RESULT##";
}
