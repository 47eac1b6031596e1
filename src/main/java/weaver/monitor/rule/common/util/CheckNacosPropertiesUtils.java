package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.NacosValueDTO;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

/**
 * 配置中心配置的读取、推送，以及升级后把升级包中配置的注释同步到配置中心。
 */
public class CheckNacosPropertiesUtils {

    private static final String GROUP = "DEFAULT_GROUP";

    /**
     * 读取从配置中心取下的配置文件（properties），按文件中的顺序得到每个配置项；文件不存在时为空列表。
     */
    public static List<NacosValueDTO> readJsonFile(String path) {
        List<NacosValueDTO> values = new ArrayList<>();
        File file = new File(path);
        if (!file.isFile()) {
            return values;
        }
        Properties properties = PropUtil.getOrderedProperties(file);
        for (Object key : properties.keySet()) {
            values.add(NacosValueDTO.builder().configKey((String) key).configValue(properties.getProperty((String) key)).build());
        }
        return values;
    }

    /**
     * 用 values 生成配置 dataId 的新内容（每项一行 key=value），写到 NACOS_FILE_PATH/logUuid/target/dataId 后推送；
     * taskId 为空时按最近安装成功的任务推送。结果写入 nacos_push 日志，memo 说明本次推送。
     */
    public static boolean getNewNacosConfigPush(String logUuid, String dataId, List<NacosValueDTO> values, String memo, String taskId) {
        String target = InstallConstant.NACOS_FILE_PATH + logUuid + File.separator + "target" + File.separator + dataId;
        List<String> lines = new ArrayList<>();
        for (NacosValueDTO value : values) {
            lines.add(escape(value.getConfigKey()) + "=" + escape(StringUtils.defaultString(value.getConfigValue())));
        }
        FileUtil.writeUtf8Lines(lines, target);
        boolean result = taskId == null ? NacosUtil.pushNew(dataId, target) : NacosUtil.pushNewBytid(dataId, target, taskId);
        LogUtil.writeLog("nacos_push", "", memo + "，dataId=" + dataId + "，文件：" + target + "，结果：" + result);
        return result;
    }

    /**
     * 升级后处理注释：configPath 为升级工作目录，configFile/ 下为升级包中的配置。对每个配置取下配置中心的当前内容，
     * 把升级包中写在各配置项上方的注释放到当前内容的同名配置项上方（取代原有的注释），值保持不变；
     * 内容有变化且 push 为 true 时推送回配置中心。配置中心没有的配置跳过。syncComment 为 false 时不处理。
     */
    public static boolean nacosSynUpgrade(String configPath, boolean syncComment, boolean push) {
        File[] packageFiles = new File(configPath, "configFile").listFiles(f -> f.isFile() && f.getName().endsWith(".properties"));
        if (!syncComment || packageFiles == null) {
            return true;
        }
        File synDir = new File(configPath, "nacosFile" + File.separator + "syn");
        synDir.mkdirs();
        boolean result = true;
        for (File packageFile : packageFiles) {
            String dataId = packageFile.getName();
            File live = new File(synDir, dataId);
            try {
                FileUtil.del(live);
                if (NacosService.useLocalConfig()) {
                    NacosUtil.pullPropToLocalPath(dataId, live.getPath());
                } else {
                    NacosUtil.pullConfigFile(GROUP, dataId, synDir.getPath());
                }
                if (!live.isFile() || live.length() == 0) {
                    continue;
                }
                List<String> liveLines = FileUtil.readUtf8Lines(live);
                List<String> merged = mergeComments(FileUtil.readUtf8Lines(packageFile), liveLines);
                if (merged.equals(liveLines)) {
                    continue;
                }
                FileUtil.writeUtf8Lines(merged, live);
                if (push && !NacosUtil.push(dataId, live.getPath())) {
                    LogUtil.writeLog("nacos_push", "", dataId + "同步注释后推送失败");
                    result = false;
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("nacos_push", dataId + "同步注释失败，原因：", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * 注释块：紧接在配置项上方、以 # 或 ! 开头的连续行
     */
    private static List<String> mergeComments(List<String> packageLines, List<String> liveLines) {
        Map<String, List<String>> packageComments = new HashMap<>();
        List<String> block = new ArrayList<>();
        for (String line : packageLines) {
            if (isComment(line)) {
                block.add(line);
                continue;
            }
            String key = keyOf(line);
            if (key != null && !block.isEmpty()) {
                packageComments.put(key, block);
            }
            block = new ArrayList<>();
        }
        List<String> merged = new ArrayList<>();
        block = new ArrayList<>();
        for (String line : liveLines) {
            if (isComment(line)) {
                block.add(line);
                continue;
            }
            String key = keyOf(line);
            merged.addAll(key != null && packageComments.containsKey(key) ? packageComments.get(key) : block);
            block = new ArrayList<>();
            merged.add(line);
        }
        merged.addAll(block);
        return merged;
    }

    private static boolean isComment(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("#") || trimmed.startsWith("!");
    }

    private static String keyOf(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int end = 0;
        while (end < trimmed.length() && "=: \t".indexOf(trimmed.charAt(end)) < 0) {
            end++;
        }
        return trimmed.substring(0, end);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }
}
