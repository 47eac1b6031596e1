package weaver.monitor.rule.common.ui.constant;

/**
 * The values stored in server_install_task: deploy holds standalone or merge (or micro), and
 * install_type holds normal, add or split.
 */
public enum DeployEnum {

    /** 单体部署 */
    STANDALONE("standalone"),
    /** 组合安装 */
    MERGE("merge"),
    /** 正常安装 */
    NORMAL("normal"),
    /** 补充安装 */
    ADD("add"),
    /** 拆分安装 */
    SPLIT("split");

    private final String type;

    DeployEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
