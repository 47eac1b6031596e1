package weaver.monitor.rule.common.constant;

/**
 * 技术升级选项：每项对应安装配置中的一个 key（配置中心、注册中心、框架）
 */
public enum FrameworkEnum {
    CONFIG_CENTER(InstallConfigConstant.CONFIG_CENTER),
    REGISTER_CENTER(InstallConfigConstant.REGISTER_CENTER),
    FRAMEWORK(InstallConfigConstant.FRAMEWORK);

    private final String type;

    FrameworkEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
