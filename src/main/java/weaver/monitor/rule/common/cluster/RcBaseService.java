package weaver.monitor.rule.common.cluster;

/**
 * 资源中心（添加、注销服务器）服务的基类：Linux（CreateServerService）与 Windows（CreateServerWindowsService）各一个实现
 */
public abstract class RcBaseService {
}
