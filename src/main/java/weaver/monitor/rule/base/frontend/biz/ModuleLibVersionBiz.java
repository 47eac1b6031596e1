package weaver.monitor.rule.base.frontend.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * 维护前端安装目录下的 moduleversion.json：{模块目录名: 版本}
 */
public class ModuleLibVersionBiz {
    public static final String MODULE_VERSION_FILE = "moduleversion.json";

    /**
     * baseProjectPath：前端安装目录；moduleKey：只刷新该模块，没有时刷新安装目录下的全部模块目录
     */
    public void handleMainFestByModule(Map<String, Object> params) throws IOException {
        File baseDir = new File((String) params.get("baseProjectPath"));
        File versionFile = new File(baseDir, MODULE_VERSION_FILE);
        JSONObject versions = new JSONObject(true);
        if (versionFile.isFile()) {
            String content = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(content)) {
                versions = JSON.parseObject(content, Feature.OrderedField);
            }
        }
        String version = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String moduleKey = (String) params.get("moduleKey");
        if (StringUtils.isNotBlank(moduleKey)) {
            versions.put(moduleKey, version);
        } else {
            File[] dirs = baseDir.listFiles(E10FrontVCacheBiz::isModuleDir);
            if (dirs != null) {
                for (File dir : dirs) {
                    versions.put(dir.getName(), version);
                }
            }
        }
        Files.write(versionFile.toPath(), JSON.toJSONString(versions, SerializerFeature.PrettyFormat)
                .getBytes(StandardCharsets.UTF_8));
        FrontLogUtil.info("【ModuleLibVersionBiz.handleMainFestByModule】" + versionFile.getAbsolutePath() + " 已更新：" + versions);
    }
}
