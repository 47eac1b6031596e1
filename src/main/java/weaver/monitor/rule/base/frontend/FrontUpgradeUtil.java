/*
 * Runs a front-end upgrade for a work directory and an optional module, either on this node or on
 * a remote node. upgrade chooses the route: a non-empty machine id whose machine is not the master
 * monitor is handed to upgradeRobot, which posts the parameters to that node's robot plugin over
 * HTTP; every other case runs upgradeMaster locally. upgradeMaster validates the directory and
 * module folder, calls refreshVersion, and then runs file version management using the configured
 * version count and retention days. refreshVersion refreshes HTML versions and then the module
 * version manifest, and it is synchronized on the class, so concurrent refreshes run one at a
 * time.
 */
package weaver.monitor.rule.base.frontend;

import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.base.frontend.biz.E10FrontFileVManageBiz;
import weaver.monitor.rule.base.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.rule.base.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.base.frontend.util.FrontUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * 调用前端文件版本管理以及html刷新版本的方法
 */
public class FrontUpgradeUtil {
    /**
     * Local entry point with a fixed path, module key and null machine id, meant to drive the
     * local master upgrade path.
     */
    public static void main(String[] args) {
        String workDir = "D:/tmp/robot/front\\build";
        String moduleKey = "ui";
        String machinId = null;

        upgrade(workDir, moduleKey, machinId);
    }

    /**
     * 文件版本管理
     * <p>   
     * 刷新html版本
     */
    public static void upgrade(String workDir, String moduleName, String machineId) {
        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】升级开始"
                + " -> workDir: 【" + workDir + "】"
                + ", moduleName: 【" + moduleName + "】"
                + ", machineId: 【" + machineId + "】"
        );

        // An empty machine id means a local run; a non-empty id that turns out to be the master
        // also falls through to the local path.
        boolean isProxy = StringUtils.isNotEmpty(machineId);
        if (isProxy) {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (!isMaster) {
                upgradeRobot(workDir, moduleName, machineId);
                FrontLogUtil.info("【FrontUpgradeUtil.upgrade】代理节点升级完成\n");
                // Returning here keeps a proxied upgrade from also running upgradeMaster on this
                // node.
                return;
            }
        }
        upgradeMaster(workDir, moduleName);
        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】主节点升级完成\n");
    }

    private static void upgradeMaster(String workDir, String moduleParam) {
        // The module key is resolved to a directory name before validation, whereas upgradeRobot
        // sends the raw key to the remote node.
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);

        // 文件夹校验
        if (StringUtils.isEmpty(workDir)) {
            throw new IllegalArgumentException("workDir不能为空");
        }

        // Only one trailing separator is stripped before the directory is checked.
        if (workDir.endsWith(File.separator)) {
            workDir = workDir.substring(0, workDir.length() - 1);
        }
        File workDirFile = new File(workDir);
        if (!workDirFile.exists()) {
            throw new IllegalArgumentException("【" + workDirFile.getAbsolutePath() + "】对应文件不存在");
        }
        if (!workDirFile.isDirectory()) {
            throw new IllegalArgumentException("【" + workDirFile.getAbsolutePath() + "】不是目录");
        }
        // From here on the absolute path is used, so refreshVersion and E10FrontFileVManageBiz
        // both get the same base directory.
        workDir = workDirFile.getAbsolutePath();

        // 模块校验
        if (StringUtils.isNotEmpty(moduleName)) {
            if (moduleName.startsWith(File.separator)) {
                moduleName = moduleName.substring(1);
            }
            if (moduleName.endsWith(File.separator)) {
                moduleName = moduleName.substring(0, moduleName.length() - 1);
            }

            File moduleDir = new File(workDir + File.separator + moduleName);
            if (!moduleDir.exists()) {
                throw new IllegalArgumentException("【" + moduleDir.getAbsolutePath() + "】对应文件不存在");
            }
            if (!moduleDir.isDirectory()) {
                throw new IllegalArgumentException("【" + moduleDir.getAbsolutePath() + "】不是目录");
            }
        } else {
            // An empty module becomes null, so refreshVersion leaves moduleKey out of its map and
            // the file version manager gets null rather than an empty string.
            moduleName = null;
        }

        // 刷新版本
        refreshVersion(workDir, moduleName);

        // 版本文件管理
        try {
            int versionCount = FrontUtil.getFileVersionCountConfig();
            int historyFileRetentionDay = FrontUtil.getHistoryFileRetentionDayConfig();
            new E10FrontFileVManageBiz(workDir, versionCount, historyFileRetentionDay).doUpgrade(moduleName);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】文件版本管理升级出现异常：", e);
        }
    }

    /**
     * 刷新html版本
     * <p>
     * 刷新moduleversion
     *
     * @param workDirParam 安装路径
     * @param moduleParam  模块标识
     */
    public static synchronized void refreshVersion(String workDirParam, String moduleParam) {
        String workDir = workDirParam;
        File workDirFile = new File(workDirParam);
        // Only existence is required here, not that the path is a directory, because this public
        // method can be called without upgradeMaster's checks.
        if (workDirFile.exists()) {
            workDir = workDirFile.getAbsolutePath();
        } else {
            throw new IllegalArgumentException("【" + workDir + "】对应路径不存在");
        }
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);

        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】请求参数："
                + "workDirParam【" + workDirParam + "】"
                + ", workDir【" + workDir + "】"
                + ", moduleParam【" + moduleParam + "】"
                + ", moduleName【" + moduleName + "】");

        FrontLogUtil.printStackTrace();

        // 刷新html版本
        try {
            E10FrontVCacheBiz.refreshCommonModuleVersion(workDir, moduleName);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】刷新html版本出现异常：", e);
        }

        // 刷新moduleversion
        try {
            ModuleLibVersionBiz libVersionService = new ModuleLibVersionBiz();
            Map<String, Object> map = new HashMap<>();
            // baseProjectPath is always set; moduleKey is added only for a non-empty module name.
            map.put("baseProjectPath", workDir);
            if (StringUtils.isNotEmpty(moduleName)) {
                map.put("moduleKey", moduleName);
            }
            libVersionService.handleMainFestByModule(map);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】更新moduleversion.json出现异常：", e);
        }

        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】操作完成\n");
    }

    private static void upgradeRobot(String workDir, String moduleName, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();

        Map<String, Object> params = new HashMap<>();
        params.put("baseProjectPath", workDir);
        // The same directory is sent under both baseProjectPath and installPath.
        params.put("installPath", workDir);
        if (StringUtils.isNotEmpty(moduleName)) {
            params.put("moduleKey", moduleName);
        }
        // Retention days and version count are read from this node's configuration and sent as
        // strings, so the remote node uses the same settings.
        params.put("historyFileRetentionDay", String.valueOf(FrontUtil.getHistoryFileRetentionDayConfig()));
        params.put("fileVersionCount", String.valueOf(FrontUtil.getFileVersionCountConfig()));

        FrontLogUtil.info("【FrontUpgradeUtil.upgradeRobot】开始升级，请求参数,"
                + " ip: " + ip
                + ", params: " + JSONUtil.toJsonStr(params));

        // Remote failures are only logged; upgrade still logs that the proxy upgrade completed.
        try {
            request("refreshFrontVersion", "e-monitor-robot-upgrade", ip, params);
        } catch (Exception e) {
            FrontLogUtil.error("【FrontUpgradeUtil.upgradeRobot】refreshFrontVersion出现异常", e);
        }
    }

    private static String request(String action, String pluginId, String ip, Map<String, Object> params) {
        FrontLogUtil.info("【FrontUpgradeUtil.request】请求开始，"
                + "action: " + action
                + ", pluginId: " + pluginId
                + ", ip: " + ip
                + ", params: " + JSONUtil.toJsonStr(params)
        );

        // Both timeout arguments are 60 * 60 * 1000 = 3,600,000 ms, one hour each, leaving room
        // for a long remote upgrade.
        String result = HttpClient.doPostSecurityByIp(action, pluginId, ip, params, 60 * 60 * 1000, 60 * 60 * 1000);

        FrontLogUtil.info("【FrontUpgradeUtil.request】请求完成，"
                + "action: " + action
                + ", pluginId: " + pluginId
                + ", ip: " + ip
                + ", result: " + result
        );

        return result;
    }
}
