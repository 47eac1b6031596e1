package weaver.monitor.rule.common.base.scan.manager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 扫描适配器定义（app/conf/scan/scanAdapter.json），字段名同 ScanAdapter 的常量，例如
 * [{"scanAdapterName":"java","scanAdapterWebName":"springboot","scanOrAdapterWords":"java",
 * "scanAndAdapterWords":"","scanAdapterLowerCaseWords":"","scanAdapterBanWords":"grep","scanAdapterLowerCaseBanWords":""}]。
 * 未写的关键字按空串处理（不筛选）。init 重新读取文件。
 */
public class ScanAdapterManager {

    private static volatile Map<String, ScanAdapter> scanAdapters = Collections.emptyMap();

    public static synchronized void init() {
        Map<String, ScanAdapter> adapters = new LinkedHashMap<>();
        JSONArray array = ScanConfigReader.read("scanAdapter.json");
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String name = object.getString(ScanAdapter.SCAN_ADAPTER_NAME);
            adapters.put(name, ScanAdapter.getScanAdapter(name,
                    words(object, ScanAdapter.SCAN_ADAPTER_WEB_NAME),
                    words(object, ScanAdapter.SCAN_OR_ADAPTER_WORDS),
                    words(object, ScanAdapter.SCAN_AND_ADAPTER_WORDS),
                    words(object, ScanAdapter.SCAN_ADAPTER_LOWERCASE_WORDS),
                    words(object, ScanAdapter.SCAN_ADAPTER_BAN_WORDS),
                    words(object, ScanAdapter.SCAN_ADAPTER_LOWERCASE_BAN_WORDS)));
        }
        scanAdapters = adapters;
    }

    private static String words(JSONObject object, String key) {
        String value = object.getString(key);
        return value == null ? "" : value;
    }

    public static ScanAdapter getScanAdapter(String scanAdapterName) {
        return scanAdapters.get(scanAdapterName);
    }
}
