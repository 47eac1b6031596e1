package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * 读取 app/conf/scan 下的扫描定义文件（对象数组）；文件不存在时读程序自带的定义（类路径 scan/ 下），都没有时为空数组。
 */
final class ScanConfigReader {

    private static final Logger logger = Logger.getLogger(ScanConfigReader.class);

    private ScanConfigReader() {
    }

    static JSONArray read(String fileName) {
        File file = new File(RuntimeUtil.getMonitorAppConf(), "scan" + File.separator + fileName);
        if (file.isFile()) {
            return JSON.parseArray(FileUtil.readUtf8String(file));
        }
        try (InputStream in = ScanConfigReader.class.getClassLoader().getResourceAsStream("scan/" + fileName)) {
            if (in != null) {
                return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("读取自带的扫描定义失败:{}", fileName, e);
        }
        logger.warn("扫描定义文件不存在:{}", file);
        return new JSONArray();
    }
}
