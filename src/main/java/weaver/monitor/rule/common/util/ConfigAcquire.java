package weaver.monitor.rule.common.util;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

/**
 * 安装人员预先给出的配置值：安装包 config 目录下与服务配置文件同名的文件
 * （如 package/config/weaver-bigdata-platform.properties），生成配置时其中的值优先于基准文件的值
 */
public class ConfigAcquire {

    private ConfigAcquire() {
    }

    /**
     * 同名文件中 key 的值，文件或键不存在时为 null
     */
    public static String getConfig(String configName, String key) {
        return PropUtil.getProperties(InstallConstant.PACKAGE_PATH + "config" + File.separator + configName, key);
    }
}
