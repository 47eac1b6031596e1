/*
 * Static parsers that turn raw text gathered from servers (command output, configuration file
 * contents, a JSON dump) into StaticConfig records of IP, server name, file name, item name and
 * value. The middleware JVM path goes through praseJVMConfigItemsFormFile, which picks the Tomcat,
 * TongWeb or Apusic parser from the file path. It merges that parser's key/value map into the
 * caller's map and then emits one record per map entry. praseStringToDoubleWithUnit converts sized
 * values using the exponents held in unitMap, the class's only state. Many parsers split input on
 * newlines and drop lines starting with '#'.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.ui.services.NacosService;

public class ConfigPraseUtil {
    /**
     * Maps an upper-cased unit to a power of 1024. Size units are relative to bytes and rate units
     * to KB/S, so "2GB" scales by 1024^3 and "2MB/S" by 1024.
     */
    private static final Map<String, Double> unitMap = new HashMap<String, Double>() {{
        put("B", 0.0);
        put("KB", 1.0);
        put("K", 1.0);
        put("MB", 2.0);
        put("M", 2.0);
        put("GB", 3.0);
        put("G", 3.0);
        put("TB", 4.0);
        put("KB/S", 0.0);
        put("MB/S", 1.0);
        put("GB/S", 2.0);
        put("MS", 0.0);
        put("S", 1.0);
    }};

    /**
     * 解析日志文件大小信息
     */
    public static List<StaticConfig> praseLogFileSizeItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList<>();
        // Each line of the listing becomes a logFileSize record whose value is the fixed text
        // "1G"; empty output or a missing-path message yields no records.
        if (str.isEmpty() || str.contains("No such file or directory")) return result;
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            StaticConfig sc = new StaticConfig(ip, serverName, s, "logFileSize", "1G");
            result.add(sc);
        }
        return result;
    }


    /**
     * 解析MQ配置文件内容
     */
    public static List<StaticConfig> praseMqConfigItems(ServerInfo serverInfo, String serverName, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList<>();
        String itemStr = "";
        List<String> lines = Arrays.asList(str.split("\n"));
        for (String l : lines) {
            // Lines with that message are dropped, and the rest are joined with no separator
            // before JSON parsing.
            if (!l.contains("Removing trailing slash")) {
                itemStr += l;
            }
        }
        // Nothing is left to parse, so every requested item is reported as "NULL".
        if (itemStr.isEmpty()) {
            for (String i : items) {
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, i, "NULL");
                result.add(sc);
            }
            return result;
        }
        // A trailing comma is removed so the joined text can parse as a JSON object.
        itemStr = StringUtils.removeEnd(itemStr, ",");
        Map<String, Object> jsonMap = JSON.parseObject(itemStr, new TypeReference<HashMap<String, Object>>() {
        }.getType());
        if (jsonMap.containsKey("vm_memory_high_watermark_setting")) {
            Map<String, Object> kv = (Map<String, Object>) jsonMap.get("vm_memory_high_watermark_setting");
            if (kv.containsKey("absolute")) {
                // Integer division by 10^9 truncates, e.g. 4294967296 becomes "4GB"; a non-integer
                // value throws NumberFormatException.
                String vStr = Long.parseLong(kv.get("absolute").toString().trim()) / 1000000000 + "GB";
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, "vm_memory_high_watermark.absolute", vStr);
                result.add(sc);
            }
        }
        // Ensures at least one record when the JSON lacked the watermark setting or its absolute
        // key.
        if (result.isEmpty()) {
            StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, "vm_memory_high_watermark.absolute", "NULL");
            result.add(sc);
        }
        return result;
    }


    /**
     * 解析JVM配置文件内容
     */
    public static List<StaticConfig> praseJvmConfigItems(ServerInfo serverInfo, String serverName, String str) {
        List<StaticConfig> result = new ArrayList<>();
        // Text without "java" yields no records; otherwise the command line splits on single
        // spaces.
        if (!str.contains("java")) return result;
        List<String> list = Arrays.asList(str.split(" "));
        for (String s : list) {
            if (s.startsWith("-XX") || s.startsWith("-Dsun.reflect.inflationThreshold") || s.startsWith("-XX:")) {
                String[] fk = s.split("=");
                StaticConfig sc;
                // Splits on '=': "-XX:MaxMetaspaceSize=512m" gives item "-XX:MaxMetaspaceSize" and
                // value "512m". A flag like "-XX:+UseG1GC", or a token with several '=', gets an
                // empty value.
                if (fk.length == 2) {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "JVM-" + serverName, fk[0], fk[1]);
                } else {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "JVM-" + serverName, fk[0], "");
                }
                result.add(sc);
            }
        }
        return result;
    }


    /**
     * 解析ES配置文件内容
     */
    public static List<StaticConfig>
    praseEsConfigItems(ServerInfo serverInfo, String type, String filePath, String str) {
        List<StaticConfig> result = new ArrayList<>();

        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                StaticConfig sc = null;
                String v = "";
                // The value is the whole line minus the flag, so "-Xmx4g" gives "4g". Because -Xmx
                // is tested first, a line carrying both flags yields only the Xmx record, and type
                // "E10_ELK" selects the ELK_ item names.
                if (s.contains("-Xmx")) {
                    v = s.replace("-Xmx", "");
                    if (type.equals("E10_ELK")) {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ELK_Xmx", v);
                    } else {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ES_Xmx", v);
                    }
                } else if (s.contains("-Xms")) {
                    v = s.replace("-Xms", "");
                    if (type.equals("E10_ELK")) {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ELK_Xms", v);
                    } else {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ES_Xms", v);
                    }
                }
                if (sc != null) {
                    result.add(sc);
                }
            }
        }
        return result;
    }


    /**
     * 解析带单位的数值
     */
    public static double
    praseStringToDoubleWithUnit(String str) {
        // Digits and dots go to the number and every other character to the unit, e.g. "1.5G"
        // gives 1.5 * 1024^3 and " 512 m" gives 512 * 1024^2. An unknown unit falls back to
        // parsing the whole string, so "-5" (whose sign lands in the unit) returns -5.0 and "5X"
        // throws NumberFormatException.
        char[] strs = str.toCharArray();
        String num = "";
        String unit = "";
        for (char c : strs) {
            if (c == '.' || Character.isDigit(c)) {
                num += c;
            } else {
                unit += c;
            }
        }
        if (unitMap.containsKey(unit.trim().toUpperCase())) {
            return Double.parseDouble(num.trim()) * Math.pow(1024, unitMap.get(unit.trim().toUpperCase()));
        } else {
            return Double.parseDouble(str);
        }
    }

    /**
     * 解析文件JVM配置项
     */
    public static List<StaticConfig> praseJVMConfigItemsFormFile(String
                                                                         filePath, Map jvmMap, ServerInfo serverInfo, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList<>();
        // Empty content skips parsing, but entries already in jvmMap are still reported; the first
        // matching path fragment decides the parser.
        if (!StringUtils.isEmpty(str)) {
            if (filePath.contains("bin/catalina.sh")) {
                jvmMap.putAll(praseTomcatConfigItems(items, str));
            } else if (filePath.contains("bin/external.vmoptions")) {
                jvmMap.putAll(praseTongWebConfigItems(items, str));
            } else if (filePath.contains("config/domain.xml")) {
                jvmMap.putAll(praseApusicASConfigItems(items, str));
            }
        }

        jvmMap.forEach((k, v) -> {
            StaticConfig sc = null;
            // In standalone mode only -XX:MaxMetaspaceSize is reported.
            if (NacosService.isStandAlone()) {
                if (k.equals("-XX:MaxMetaspaceSize")) {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, k.toString(), v != null ? v.toString() : "NULL");
                }
            } else {
                // Outside standalone mode every map entry is reported, with a null value written
                // as "NULL".
                sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, k.toString(), v != null ? v.toString() : "NULL");
            }
            if (sc != null) {
                result.add(sc);
            }
        });
        return result;
    }

    /**
     * 解析tomcat配置文件内容
     */
    public static Map<String, Object>
    praseTomcatConfigItems(List<String> items, String str) {
        Map act = new HashMap<String, String>();

        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            // Lines starting with '#' are skipped; the rest lose the CATALINA_OPTS= and JAVA_OPTS=
            // prefixes and all quotes, then split on spaces.
            if (!s.startsWith("#")) {
                List<String> ops = Arrays.asList(s.replace("CATALINA_OPTS=", "")
                        .replace("JAVA_OPTS=", "")
                        .replaceAll("\"", "")
                        .replaceAll("'", "")
                        .split(" "));
                for (String op : ops) {
                    // A token is kept only when its part before '=' is in items, e.g.
                    // "-XX:MaxMetaspaceSize=256m" keys on "-XX:MaxMetaspaceSize" with value
                    // "256m". Later lines overwrite earlier values for the same key.
                    String[] kv = op.split("=");
                    if (items.contains(kv[0])) {
                        if (kv.length == 2) {
                            act.put(kv[0], kv[1]);
                        } else {
                            act.put(kv[0], "");
                        }

                    }
                }
            }
        }

        return act;
    }

    /**
     * 解析TongWeb配置文件内容
     */
    public static Map<String, Object>
    praseTongWebConfigItems(List<String> items, String str) {
        Map act = new HashMap<String, String>();
        // Every literal "[|8]" sequence is removed before the lines are parsed.
        str = str.replaceAll("\\[\\|8\\]", "");
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                // A line lacking either tag gets subString's explanatory message instead of an
                // option, and that message then goes through the same key lookup.
                String ac = subString(s, "<jvm-options>", "</jvm-options>");
                String[] kv = ac.split("=");
                if (items.contains(kv[0])) {
                    if (kv.length == 2) {
                        act.put(kv[0], kv[1]);
                    } else {
                        act.put(kv[0], "");
                    }
                }
            }
        }

        return act;
    }

    /**
     * 解析Apusic中间件配置文件内容
     */
    public static Map<String, Object>
    praseApusicASConfigItems(List<String> items, String str) {
        Map act = new HashMap<String, String>();

        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                // The whole line splits on '=', so the key must equal an item exactly, including
                // any leading whitespace; with several '=' the value is empty.
                String[] kv = s.split("=");
                if (items.contains(kv[0])) {
                    if (kv.length == 2) {
                        act.put(kv[0], kv[1]);
                    } else {
                        act.put(kv[0], "");
                    }

                }
            }
        }

        return act;
    }


    /**
     * 解析服务的配置文件内容
     */
    public static List<StaticConfig>
    praseConfigItems(ServerInfo serverInfo, String str) {
        List<StaticConfig> result = new ArrayList<>();
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            // Expects "file:key=value", e.g. "conf/app.properties:port=8080" gives file
            // "conf/app.properties", key "port" and value "8080". Lines with an extra ':' or '=',
            // and lines whose content starts with '#', are skipped.
            String[] fk = s.split(":");
            if (fk.length == 2 && !fk[1].startsWith("#")) {
                String[] kv = fk[1].split("=");
                if (kv.length == 2) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1]);
                    result.add(sc);
                }
            }

        }
        return result;
    }

    /**
     * 解析Redis的配置文件内容
     */
    public static List<StaticConfig>
    praseRedisConfigItems(ServerInfo serverInfo, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList<>();
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            String[] fk = s.split(":");
            if (fk.length == 2 && !fk[1].startsWith("#")) {
                // Content splits on single spaces: two tokens give key and value, and three join
                // the last two, e.g. "save 900 1" gives value "900 1". Other token counts are
                // skipped.
                String[] kv = fk[1].split(" ");
                if (kv.length == 2 && items.contains(kv[0])) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1]);
                    result.add(sc);
                } else if (kv.length == 3 && items.contains(kv[0])) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1] + " " + kv[2]);
                    result.add(sc);
                }
            }
        }
        return result;
    }

    /**
     * 解析磁盘空间及使用率
     */
    public static List<StaticConfig> parseDiskSpaceItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList<>();
        if (str.isEmpty() || str.contains("No such file or directory")) return result;
        List<String> list = Arrays.asList(str.split("\n"));
        for (int i = 0; i < list.size(); i++) {
            // The first line is a header and is skipped.
            if (i == 0) {
                continue;
            }
            String[] parts = list.get(i).split("\\s+");
            // Expects seven whitespace-separated columns, e.g. "/dev/sda1 ext4 50G 20G 30G 40% /"
            // gives a diskSpace record for "/" with value "40". Only the use percentage and mount
            // point are kept, and the server name is written as "-".
            if (parts.length < 7) {
                continue;
            }
            String fs = parts[0];
            String fsType = parts[1];
            String size = parts[2];
            String used = parts[3];
            String avail = parts[4];
            String usePercent = parts[5].replace("%", "");
            String mountedOn = parts[6];
            StaticConfig sc = new StaticConfig(ip, "-", mountedOn, "diskSpace", usePercent);
            result.add(sc);
        }
        return result;
    }


    /**
     * 解析当前TimeZone
     */
    public static List<StaticConfig> parseTimeZoneItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList<>();
        if (str.isEmpty() || str.contains("No such file or directory")) return result;
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (s.contains("Time zone")) {
                String[] parts = s.split(":");
                // For "Time zone: Asia/Shanghai (CST, +0800)" the second ':' field, trimmed, is
                // "Asia/Shanghai (CST, +0800)".
                String timeZone = parts[1].trim();
                StaticConfig sc = new StaticConfig(ip,"-", "-", "timeZone", timeZone);
                result.add(sc);
            }
        }
        return result;
    }

    /**
     * Demonstration entry point that prints the timeZone record parsed from sample status text.
     */
    public static void main(String[] args) {
        String str = "Local time: Fri 2024-06-21 12:06:06 CST\n" +
                "  Universal time: Fri 2024-06-21 04:06:06 UTC\n" +
                "        RTC time: Fri 2024-06-21 04:06:06\n" +
                "       Time zone: Asia/Shanghai (CST, +0800)\n" +
                "     NTP enabled: yes\n" +
                "NTP synchronized: yes\n" +
                " RTC in local TZ: no\n" +
                "      DST active: n/a";
        List<StaticConfig> staticConfigs = parseTimeZoneItems("1","1",str);
        staticConfigs.forEach(staticConfig -> {
            System.out.println(staticConfig);
        });
    }

    /**
     * Returns the text between the first occurrence of strStart and the first occurrence of
     * strEnd, e.g. "<jvm-options>-Xmx2g</jvm-options>" gives "-Xmx2g". A missing marker returns an
     * explanatory message rather than throwing. An end marker found before the start throws
     * StringIndexOutOfBoundsException.
     */
    public static String subString(String str, String strStart, String strEnd) {
        /* 找出指定的2个字符在 该字符串里面的 位置 */
        int strStartIndex = str.indexOf(strStart);
        int strEndIndex = str.indexOf(strEnd);
        /* index 为负数 即表示该字符串中 没有该字符 */
        if ((strStartIndex < 0)) {
            return "字符串 :-->" + str + "<-- 中不存在 " + strStart;
        } else if (strEndIndex < 0) {
            return "字符串 :-->" + str + "<-- 中不存在 " + strEnd;
        }
        /* 开始截取 */
        String result = str.substring(strStartIndex, strEndIndex).substring(strStart.length());
        return result;
    }

}
