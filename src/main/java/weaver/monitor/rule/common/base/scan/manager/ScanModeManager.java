package weaver.monitor.rule.common.base.scan.manager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 扫描模式定义（app/conf/scan/scanMode.json），例如
 * [{"scanModeName":"ps","scanModeCommandTemplate":"ps -eo user,pid,args"}]。init 重新读取文件。
 */
public class ScanModeManager {

    private static volatile Map<String, ScanMode> scanModes = Collections.emptyMap();

    public static synchronized void init() {
        Map<String, ScanMode> modes = new LinkedHashMap<>();
        JSONArray array = ScanConfigReader.read("scanMode.json");
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String name = object.getString(ScanMode.SCAN_MODE_NAME);
            modes.put(name, new ScanMode(name, object.getString(ScanMode.SCAN_MODE_COMMAND_TEMPLATE)));
        }
        scanModes = modes;
    }

    public static ScanMode getScanMode(String scanModeName) {
        return scanModes.get(scanModeName);
    }
}
