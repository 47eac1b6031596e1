/*
 * Runs the common server and database checks and turns their error messages into the public
 * failure response. allDetect merges the "error" and "warning" lists from serverMachineDetect and
 * databaseDetect into CacheManager.commonDetCache, and databaseDetect picks a detector by the
 * configured database type and respects an on/off switch. buildPublicDetectFailedResult splits
 * each error string into type, sketch and detail. It then pulls a database identity out of the
 * string with four regular expressions tried in order, trims that identity from the detail and
 * attaches a configured contact.
 */
package weaver.monitor.rule.common.commondetect.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.rule.common.cache.CacheManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.model.DatabaseDetectorFactory;
import weaver.monitor.rule.common.commondetect.response.DetectResponse;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 公共检测及检测结果封装
 */
public class CommonDetectUtils {

    /**
     * Throws even when reached through reflection, so the class is used only through its static
     * methods.
     */
    private CommonDetectUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Captures the value after dbName=, stopping at whitespace, an ASCII or full-width comma, or a
     * closing parenthesis.
     */
    private static final Pattern DBNAME_PATTERN = Pattern.compile("dbName\\s*=\\s*([^\\s,，)]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the host:port/name form; the name may contain $, #, dots and hyphens.
     */
    private static final Pattern ADDRESS_DB_PATTERN = Pattern.compile("([\\w.-]+:\\d+)\\s*/\\s*([\\w$#.-]+)");
    /**
     * Captures the value after url= up to whitespace or a comma of either width.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("url=([^\\s,，]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a bare host:port and is tried last.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("([\\w.-]+:\\d+)");

    /**
     * 服务器及数据库检测所有项，结果写入缓存
     */
    public static synchronized void allDetect() throws Exception {
        // synchronized keeps concurrent runs from interleaving their cache writes. Nothing
        // happens, and the cache keeps its old lists, unless a successful install task exists and
        // DBUtil.isAutoMysql() is false.
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        if (successTask != null && !DBUtil.isAutoMysql()) {
            List<String> errorTotals = new ArrayList<>();
            List<String> warningTotals = new ArrayList<>();
            //服务器检测结果
            MethodResultDTO<Map<String, List<String>>> serverMachineDetResult = serverMachineDetect();
            Map<String, List<String>> serverMachineDetMap = serverMachineDetResult.getData();
            // isEmpty is also true for null, so a result that carries no data adds nothing.
            if (!CollectionUtils.isEmpty(serverMachineDetMap)) {
                if (serverMachineDetMap.containsKey("error")) {
                    errorTotals.addAll(serverMachineDetMap.get("error"));
                }
                if (serverMachineDetMap.containsKey("warning")) {
                    warningTotals.addAll(serverMachineDetMap.get("warning"));
                }
            }
            //数据库检测结果
            MethodResultDTO<Map<String, List<String>>> databaseDetResult = databaseDetect();
            Map<String, List<String>> databaseDetMap = databaseDetResult.getData();
            if (!CollectionUtils.isEmpty(databaseDetMap)) {
                if (databaseDetMap.containsKey("error")) {
                    errorTotals.addAll(databaseDetMap.get("error"));
                }
                if (databaseDetMap.containsKey("warning")) {
                    warningTotals.addAll(databaseDetMap.get("warning"));
                }
            }
            // Server messages come first in each list, followed by database ones, and these lists
            // replace whatever the cache held.
            CacheManager.commonDetCache.put("error", errorTotals);
            CacheManager.commonDetCache.put("warning", warningTotals);
        }
    }

    /**
     * 数据库校验
     */
    public static MethodResultDTO<Map<String, List<String>>> databaseDetect() throws Exception {
        // The detector is chosen before the switch is read, so an unrecognised type fails even
        // when checks are turned off.
        String dbType = UpDBUtils.getCommondbOrgindbtype();
        DatabaseDetector databaseDetector = DatabaseDetectorFactory.createDetector(dbType);
        if (databaseDetector == null) {
            return MethodResultDTO.buildFailed("无法识别的数据库类型！");
        }
        // A missing or blank enable value counts as "1", and only exactly "0" turns the check off.
        String enable = StringUtils.defaultIfBlank(PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "enable"), "1");
        if (enable.equals("0")) {
            return MethodResultDTO.buildSuccess("关闭检测");
        }
        return databaseDetector.parameterDetect();
    }

    /**
     * 服务器检验
     */
    public static MethodResultDTO<Map<String, List<String>>> serverMachineDetect() {
        // Both branches use buildSuccess and only the message shows whether errors were found, so
        // callers must read the "error" list.
        Map<String, List<String>> resultMap = ServerMachineDetUtil.serverMachineDet();
        List<String> errorList = resultMap.get("error");
        if (CollectionUtils.isEmpty(errorList)) {
            return MethodResultDTO.buildSuccess("服务器检测通过！", resultMap);
        }
        return MethodResultDTO.buildSuccess("服务器检测不通过！", resultMap);
    }

    public static JSONObject buildPublicDetectFailedResult(String message, List<String> errorList) throws Exception {
        // A null type becomes a string through Util.null2String; the contact lookup and every item
        // depend on this value.
        String dbType = Util.null2String(UpDBUtils.getCommondbOrgindbtype());
        String contact = getDatabaseContact(dbType);
        List<JSONObject> items = buildPublicDetectItems(errorList, dbType, contact);
        String prettyMessage = PublicDetectTemplateRenderer.render(message, dbType, contact, items);
        JSONObject res = DetectResponse.failed(prettyMessage);
        res.put("commonDetectItems", items);
        res.put("commonDetectDbType", dbType);
        res.put("commonDetectContact", contact);
        // specialCommonTip is always empty from this method.
        res.put("specialCommonTip", "");
        return res;
    }

    private static List<JSONObject> buildPublicDetectItems(List<String> errorList, String dbType, String contact) {
        List<JSONObject> items = new ArrayList<>();
        if (CollectionUtils.isEmpty(errorList)) {
            return items;
        }
        for (String error : errorList) {
            String raw = Util.null2String(error);
            String type = "数据库";
            String sketch = "";
            String detail = raw;
            // Only ASCII commas split, and split(",", 3) keeps any further commas inside the
            // detail: "服务器,磁盘,used 95%, limit 90%" gives type 服务器, sketch 磁盘 and detail "used 95%,
            // limit 90%". A yas message such as "数据库,配置参数P(host:1688)不符合要求，P 当前值：10" has no second
            // ASCII comma, so sketch and detail both become the text after 数据库. With no comma at
            // all, type stays 数据库, sketch is empty and detail is the whole text.
            if (!Util.isBlank(raw) && raw.contains(",")) {
                String[] parts = raw.split(",", 3);
                if (parts.length >= 1 && !Util.isBlank(parts[0])) {
                    type = parts[0].trim();
                }
                if (parts.length >= 2 && !Util.isBlank(parts[1])) {
                    sketch = parts[1].trim();
                }
                if (parts.length >= 3 && !Util.isBlank(parts[2])) {
                    detail = parts[2].trim();
                } else if (parts.length == 2) {
                    detail = parts[1].trim();
                }
            }
            // The identity is parsed from the whole raw text rather than the detail, so a dbName
            // or address in the type or sketch part is still found.
            String database = parseDatabaseIdentity(raw);
            detail = normalizeDetectDetail(detail, database);
            JSONObject item = new JSONObject();
            item.put("type", type);
            item.put("sketch", sketch);
            item.put("detail", detail);
            if (!Util.isBlank(database)) {
                item.put("database", database);
            }
            if (!Util.isBlank(dbType)) {
                item.put("dbType", dbType);
            }
            if (!Util.isBlank(contact)) {
                item.put("contact", contact);
            }
            items.add(item);
        }
        return items;
    }

    private static String normalizeDetectDetail(String detail, String database) {
        String normalized = Util.null2String(detail).trim();
        // A blank detail or an empty identity returns the trimmed detail unchanged.
        if (Util.isBlank(normalized) || Util.isBlank(database)) {
            return normalized;
        }
        // Pattern.quote makes dots or $ in the identity match literally. Each replaceFirst acts
        // once, in this order, and strips the identity as a prefix ("db1: ", "dbName=db1: ",
        // "url=db1") or as a trailing ", url=db1" or ", dbName=db1". Example: for "dbName=db1:
        // param low" with database db1, the first rule fails because the text does not start with
        // db1, and the second leaves "param low".
        String escapedDb = Pattern.quote(database);
        normalized = normalized.replaceFirst("^\\s*" + escapedDb + "\\s*[:：]\\s*", "");
        normalized = normalized.replaceFirst("^\\s*(dbName|dbname)\\s*=\\s*" + escapedDb + "\\s*[:：]?\\s*", "");
        normalized = normalized.replaceFirst("^\\s*(url)\\s*=\\s*" + escapedDb + "\\s*[:：]?\\s*", "");
        normalized = normalized.replaceFirst("\\s*(,|;|，|；)?\\s*(url)\\s*=\\s*" + escapedDb + "\\s*$", "");
        normalized = normalized.replaceFirst("\\s*(,|;|，|；)?\\s*(dbName|dbname)\\s*=\\s*" + escapedDb + "\\s*$", "");
        return normalized.trim();
    }

    private static String parseDatabaseIdentity(String text) {
        String content = Util.null2String(text);
        if (Util.isBlank(content)) {
            return "";
        }
        Matcher matcher = DBNAME_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = ADDRESS_DB_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1) + "/" + matcher.group(2);
        }
        matcher = URL_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = ADDRESS_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private static String getDatabaseContact(String dbType) {
        String contact = "";
        // Looks up contact.database.<lower-case type>, then contact.database, then
        // contact.default, moving on whenever the value is blank; 系统管理员 is passed to
        // Util.null2String as the final fallback.
        if (!Util.isBlank(dbType)) {
            contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG,
                    "contact.database." + dbType.toLowerCase());
        }
        if (Util.isBlank(contact)) {
            contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.database");
        }
        if (Util.isBlank(contact)) {
            contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.default");
        }
        return Util.null2String(contact, "系统管理员");
    }

}
