package weaver.monitor.rule.common.upload;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;

/**
 * 按上传类型取得合并后文件的处理：升级包交给 MonitorAgentService.updateAgentPackage
 * （agent 代理升级包，master 主程序升级包，masterAndAgent 主程序与代理的合并升级包，docker 容器升级包）
 */
public class UploadStrategyFactory {

    private UploadStrategyFactory() {
    }

    public static UploadInterface getStrategy(String uploadType) {
        switch (uploadType == null ? "" : uploadType) {
            case "agent":
                return packageStrategy(false, false, false);
            case "master":
                return packageStrategy(true, false, false);
            case "masterAndAgent":
                return packageStrategy(false, true, false);
            case "docker":
                return packageStrategy(false, false, true);
            default:
                throw new BaseException(500, "不支持的上传类型：" + uploadType);
        }
    }

    private static UploadInterface packageStrategy(boolean isMaster, boolean masterAndRobot, boolean isDocker) {
        return (fileName, filePath) -> {
            String error = new MonitorAgentService().updateAgentPackage(fileName, filePath, isMaster, masterAndRobot, isDocker);
            return error == null ? HttpResponse.createInstance((Object) fileName) : HttpResponse.createInstance(error, "500");
        };
    }
}
