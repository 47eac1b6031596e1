package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * The platform's access to the config centre: reads and publishes through the config-centre SDK,
 * encrypts and decrypts configuration text, and copies config files into a service's
 * config-center folder on a host (locally on the master, through the agent elsewhere).
 */
public class NacosSDK {

    private NacosSDK() {
    }

    /**
     * 配置内容，dataId 不存在时为null
     */
    public static Object getConfigByServerAddress(GetConfigRequest getConfigRequest) throws Exception {
        return ConfigCenterClient.getConfig(getConfigRequest);
    }

    public static void updateConfig(UpdateConfigRequest updateConfigRequest) throws Exception {
        ConfigCenterClient.publishConfig(updateConfigRequest);
    }

    public static void batchUpdateConfig(BatchUpdateConfigRequest batchUpdateConfigRequest) throws Exception {
        ConfigCenterClient.batchPublishConfig(batchUpdateConfigRequest);
    }

    /**
     * Encrypts (encrypt true) or decrypts the secret values of a configuration's text with the
     * secret mode of the platform's settings and the given key.
     */
    public static String getEncryptContent(String name, String content, String secretKey, boolean encrypt) {
        SecretContentRequest secretContentRequest = new SecretContentRequest();
        NacosUtil.getSecretContentRequest(secretContentRequest);
        secretContentRequest.setSecretKey(secretKey);
        secretContentRequest.setContent(content);
        secretContentRequest.setEncrypt(encrypt);
        return ConfigCenterClient.handleSecretContent(secretContentRequest);
    }

    /**
     * Copies a config file, or every file directly inside a folder, into targetPath on the machine.
     * false when the source is missing, the machine is unknown, or a copy or upload fails.
     */
    public static boolean pushLocalConfig(String machineId, String filePath, String targetPath) {
        File source = new File(filePath);
        List<String> files = new ArrayList<>();
        if (source.isDirectory()) {
            File[] children = source.listFiles(File::isFile);
            if (children != null) {
                for (File child : children) {
                    files.add(child.getAbsolutePath());
                }
            }
        } else if (source.isFile()) {
            files.add(source.getAbsolutePath());
        } else {
            LogUtil.writeLog("nacos_push", "", filePath + "不存在，无法推送");
            return false;
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try {
                Files.createDirectories(Paths.get(targetPath));
                for (String file : files) {
                    Files.copy(Paths.get(file), Paths.get(targetPath, new File(file).getName()), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            } catch (IOException e) {
                LogUtil.writeErrorLog("nacos_push", filePath + "复制到" + targetPath + "失败，原因：", e);
                return false;
            }
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            LogUtil.writeLog("nacos_push", "", machineId + "服务器信息未查到");
            return false;
        }
        if (files.isEmpty()) {
            return true;
        }
        String result = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, targetPath, files);
        boolean success = HttpClient.parseRs(result);
        if (!success) {
            LogUtil.writeLog("nacos_push", "", filePath + "推送到" + machineInfo.getIp() + ":" + targetPath + "失败：" + result);
        }
        return success;
    }
}
