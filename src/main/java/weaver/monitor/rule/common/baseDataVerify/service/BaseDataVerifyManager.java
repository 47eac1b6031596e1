/*
 * Runs the base-data verification pass from one lazily created instance and returns its results as
 * VerifyResultVO items. verifyAllImpl first applies the on/off property and then repairs the merge
 * folder of the successful install task. It stops early when isContainerDeploy is true and
 * isContainerEm is false. Next it reports every enabled machine whose agent is lost. Only when
 * none is lost do the seven verify services run, each appending its results to one list in a fixed
 * order.
 */
package weaver.monitor.rule.common.baseDataVerify.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.impl.FileToServerVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.MMSymmetryService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.SIRealPathVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.SMSISymmetryService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerIdVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerMachineDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerToFileVerifyService;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.ContainerUtil;

/**
 * 基础数据校验管理器
 **/
public class BaseDataVerifyManager {

    private BaseDataVerifyManager() {
    }

    /**
     * Holder class idiom: the instance is created when getInstance first touches the holder, and
     * JVM class initialisation makes that happen once.
     */
    private static class BaseDataVerifyManagerHolder {

        private final static BaseDataVerifyManager HOLDER = new BaseDataVerifyManager();
    }

    public static BaseDataVerifyManager getInstance() {
        return BaseDataVerifyManagerHolder.HOLDER;
    }

    public List<VerifyResultVO> verifyAllImpl() {
        List<VerifyResultVO> rs = new ArrayList<>();
        // Only the exact value 0 turns verification off; an unset property (null) or any other
        // value lets it run.
        if (SystemSetting.getRealProperty("base.data.verify.status") != null && SystemSetting.getRealProperty("base.data.verify.status").equals("0")) {
            return rs;
        }

        // e10环境修复mergePath路径
        repairMergeFile();

        // repairMergeFile has already run at this point, so the merge folder is repaired even when
        // a container deployment then returns an empty list.
        if (ContainerUtil.isContainerDeploy() && !ContainerUtil.isContainerEm()) {
            return rs;
        }
        // Only enabled machines are checked, minus the one whose id equals the fixed value below.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo().stream().filter(
                machineInfo -> !machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")
        ).collect(Collectors.toList());
        for (MachineInfo machineInfo : machineInfos) {
            // Each lost agent adds one failed result that uses the machine IP as data, as table
            // name and as the message prefix.
            if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
                rs.add(
                        VerifyResultVO.builder().verifyPassed(false).data(machineInfo.getIp())
                                .tableName(machineInfo.getIp()).verifyMessage(machineInfo.getIp() + "代理失联！").build()
                );
            }
        }
        // If any agent is lost, only those results are returned and none of the data verify
        // services run.
        if (rs.size() > 0) {
            return rs;
        }
        rs.addAll(ServerIdVerifyService.getInstance().verify());
        rs.addAll(SIRealPathVerifyService.getInstance().verify());
        rs.addAll(SMSISymmetryService.getInstance().verify());
        rs.addAll(ServerToFileVerifyService.getInstance().verify());
        rs.addAll(FileToServerVerifyService.getInstance().verify());
        rs.addAll(MMSymmetryService.getInstance().verify());

        rs.addAll(ServerMachineDataVerifyService.getInstance().verify());

        return rs;
    }

    /**
     * e10-allinone-tools-latest/merge 下其他任务目录中可能存在 weaver-secondev-service，
     * 当成功安装任务目录下没有时，将其中最近修改的一份复制到成功安装任务目录下
     */
    private void repairMergeFile() {
        // The target folder is named after the successful install task id; with no such id there
        // is nowhere to copy to.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (successTaskId == null || successTaskId.isEmpty()) {
            // 没有成功的安装任务，无法匹配目标目录
            return;
        }
        
        String monitorPath = RuntimeUtil.getMonitorPath();
        // Resolves to <monitor path>/package/e10-allinone-tools-latest/merge, which holds one
        // sub-folder per install task.
        String mergeBasePath = monitorPath + File.separator + "package" + File.separator + "e10-allinone-tools-latest" + File.separator + "merge";
        
        // 检查目标文件路径是否已经存在，如果存在则不做处理
        File targetServiceDir = new File(mergeBasePath + File.separator + successTaskId + File.separator + "weaver-secondev-service");
        // An existing weaver-secondev-service folder under the success task is left untouched, so
        // the repair is skipped once it has been done.
        if (targetServiceDir.exists()) {
            return;
        }
        
        File mergeDir = new File(mergeBasePath);
        
        if (!mergeDir.exists() || !mergeDir.isDirectory()) {
            return;
        }
        
        // listFiles returns null when the folder cannot be read, and that case is handled like an
        // empty merge folder.
        File[] files = mergeDir.listFiles(File::isDirectory);
        if (files == null || files.length == 0) {
            return;
        }
        
        List<File> foundServiceDirs = new ArrayList<>();
        for (File file : files) {
            // 跳过successTaskId文件夹
            if (file.getName().equals(successTaskId)) {
                continue;
            }
            
            File serviceDir = new File(file, "weaver-secondev-service");
            if (serviceDir.exists() && serviceDir.isDirectory()) {
                foundServiceDirs.add(serviceDir);
            }
        }
        
        if (foundServiceDirs.isEmpty()) {
            return;
        }
        
        File sourceDir = null;
        if (foundServiceDirs.size() == 1) {
            sourceDir = foundServiceDirs.get(0);
        } else {
            // 有多个，按描述文件的修改时间找最新的
            sourceDir = foundServiceDirs.get(0);
            // Starting at -1 lets a folder whose json descriptor is missing (time 0) still win.
            // The strict > keeps the first of equal times in listFiles order, which is
            // unspecified. Example: times 0, 500, 500 select the second folder.
            long latestTime = -1;
            for (File serviceDir : foundServiceDirs) {
                File jsonFile = new File(serviceDir, "target" + File.separator + "weaver-secondev-service.json");
                long lastModified = jsonFile.exists() ? jsonFile.lastModified() : 0L;
                if (lastModified > latestTime) {
                    latestTime = lastModified;
                    sourceDir = serviceDir;
                }
            }
        }
        
        // 复制到successTaskId文件夹
        try {
            File targetTaskDir = new File(mergeBasePath + File.separator + successTaskId);
            if (!targetTaskDir.exists()) {
                targetTaskDir.mkdirs();
            }

            // An IOException from the copy is dropped, so verifyAllImpl carries on with
            // verification either way.
            FileUtils.copyDirectoryToDirectory(sourceDir, targetTaskDir);
        } catch (IOException ignored) {
        }
    }
}
