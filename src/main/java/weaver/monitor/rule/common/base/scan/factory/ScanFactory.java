package weaver.monitor.rule.common.base.scan.factory;

import java.util.Map;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 按扫描规则构建服务信息的工厂：同一轮扫描的各条规则依次补全以 pid 为键的 builder。
 */
public interface ScanFactory {

    Map<String, ServerInfo.ServerInfoBuilder> buildServerInfo(Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders, ScanRuleGui scanRule)
            throws ScanRuleException;
}
