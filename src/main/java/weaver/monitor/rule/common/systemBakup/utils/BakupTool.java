package weaver.monitor.rule.common.systemBakup.utils;

import weaver.monitor.rule.common.upgrade.util.UpDBHelper;

/**
 * 系统备份模块的公共方法。
 */
public class BakupTool {

    private BakupTool() {
    }

    /**
     * 平台数据库中是否已有该表
     */
    public static boolean checkTableExists(String tableName) {
        return new UpDBHelper().judgeExsitTableInEm(tableName);
    }
}
