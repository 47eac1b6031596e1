package weaver.monitor.rule.common.systemBakup;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.ui.UIRule;

/**
 * 系统备份页面的操作：开关、备份策略、环境自检、进度与历史，以及备份前的时间和空间判断。
 */
@Component
public class SystemBakupRoutes implements ApplicationRunner {

    @Override
    public void run(ApplicationArguments args) {
        UIRule.route("getSystemBakupSwitchStatus.json", (request, response, params) -> new SystemBakupService().getSystemBakupSwitchStatus());
        UIRule.route("setSystemBackupStatus.json", (request, response, params) -> new SystemBakupService().setSystemBackupStatus(params));
        UIRule.route("getSystemBakupMachineMsg.json", (request, response, params) -> new SystemBakupService().getSystemBakupMachineMsg());
        UIRule.route("getSystemBakupServerNames.json", (request, response, params) -> new SystemBakupService().getSystemBakupServerNames());
        UIRule.route("submitSystemBakup.json", (request, response, params) -> new SystemBakupService().submitSystemBakup(params));
        UIRule.route("getSystemBakupConfig.json", (request, response, params) -> new SystemBakupService().getSystemBakupConfig());
        UIRule.route("detectSystemBackupEnv.json", (request, response, params) -> new SystemBakupService().detectSystemBackupEnv(params));
        UIRule.route("getSystemBakupProgress.json", (request, response, params) -> new SystemBakupService().getSystemBakupProgress(params));
        UIRule.route("getSystemBakupProgressByTask.json", (request, response, params) -> new SystemBakupService().getSystemBakupProgressByTask(params));
        UIRule.route("getSystemBakupServerInfo.json", (request, response, params) -> new SystemBakupService().getSystemBakupServerInfo());
        UIRule.route("timeCheck.json", (request, response, params) -> new SystemBakupService().timeCheck());
        UIRule.route("diskSpaceCheck.json", (request, response, params) -> {
            SystemBakupService service = new SystemBakupService();
            return service.diskSpaceCheck(service.calculateServicesSpace());
        });
    }
}
