package weaver.monitor.rule.common.serviceInspection;

import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

/**
 * 一组巡检项：config 读取各服务器、服务上的实际配置，groupName 为结果所属的检查组。
 */
public interface Config {

    String groupName();

    List<StaticConfig> config();
}
