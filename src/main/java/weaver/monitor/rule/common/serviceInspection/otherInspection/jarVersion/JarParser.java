/*
 * Splits jar file names into a component name and a trailing version, and compares dotted versions
 * to decide whether a listed fixed version is newer than the installed one. needUpgrade breaks
 * both versions into parts through parseVersionToComponents, then compares them one by one,
 * numerically where it can. A static block fills a list of maps keyed by jarName, baseline,
 * fixedVersion and two descriptive fields. getFixedJarInfo searches that static list.
 * checkJarVersions takes its list as an argument and prints a line for each matching entry that
 * needs an upgrade.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JarParser {

    // 匹配jar包名中的版本号部分
    // 规则：版本号以-或_开头，包含数字和点，可包含-SNAPSHOT及.RELEASE等点分后缀，直到名称末尾
    private static final Pattern VERSION_PATTERN = Pattern.compile("(-|_)(\\d+(\\.\\d+)*(-SNAPSHOT)?(\\.[a-zA-Z0-9_-]+)*)$");
    /**
     * Shared mutable list filled only by the static block; entries need non-null jarName and
     * baseline, because lookups call equals on them.
     */
    private static List<Map<String, String>> fixedJarList = new ArrayList<>();

    static {
        // 基线版本
        String testBaseline = "10.0.2410.01";

        // 示例数据：每个问题单独成行，用Map存储
        // 字段说明：jarName=组件名, baseline=基线版本, fixedVersion=修复版本, responsiblePerson=负责人, issueDescription=问题描述
        Map<String, String> jarInfo1 = new HashMap<>();
        jarInfo1.put("jarName", "weaver-data-model-common");
        jarInfo1.put("baseline", testBaseline);
        jarInfo1.put("fixedVersion", "2.5.0.RELEASE.hotfix14");
        jarInfo1.put("responsiblePerson", "张三");
        jarInfo1.put("issueDescription", "安全漏洞修复");
        fixedJarList.add(jarInfo1);

        Map<String, String> jarInfo2 = new HashMap<>();
        jarInfo2.put("jarName", "weaver-hr-sync-interface");
        jarInfo2.put("baseline", "10.0.2601.01");
        jarInfo2.put("fixedVersion", "2.90.0.RELEASE.hotfix3");
        jarInfo2.put("responsiblePerson", "李四");
        jarInfo2.put("issueDescription", "性能优化");
        fixedJarList.add(jarInfo2);

        Map<String, String> jarInfo3 = new HashMap<>();
        jarInfo3.put("jarName", "weaver-common-async");
        jarInfo3.put("baseline", testBaseline);
        jarInfo3.put("fixedVersion", "2.5.0.RELEASE.hotfix6");
        jarInfo3.put("responsiblePerson", "王五");
        jarInfo3.put("issueDescription", "并发问题修复");
        fixedJarList.add(jarInfo3);

        Map<String, String> jarInfo4 = new HashMap<>();
        jarInfo4.put("jarName", "druid");
        jarInfo4.put("baseline", testBaseline);
        jarInfo4.put("fixedVersion", "1.1.23.weaver.20251021");
        jarInfo4.put("responsiblePerson", "赵六");
        jarInfo4.put("issueDescription", "连接池泄漏修复");
        fixedJarList.add(jarInfo4);
    }

    /**
     * 比较版本号，判断是否需要升级
     * 规则：修复版本 > 当前版本 → 需要升级（返回true）
     * 修复版本 <= 当前版本 → 不需要升级（返回false）
     * 无效版本：返回false（兼容异常场景）
     *
     * @param fixedVersion 目标修复版本（如2.5.0.RELEASE.hotfix14）
     * @param currentVersion 当前实际版本（如2.5.0.RELEASE.hotfix5）
     * @return 是否需要升级
     */
    public static boolean needUpgrade(String fixedVersion, String currentVersion) {
        Pattern versionPattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)((\\.[a-zA-Z]+\\.\\d+)|(\\.hotfix\\d+))*");
        // 1. 拆分版本为组件（主版本、次版本、修订版本、hotfix号）
        String[] fixedParts = parseVersionToComponents(fixedVersion);
        // Each version becomes a part array by splitting on dots and separating leading letters
        // from trailing digits; null or empty input gives null, which the next check turns into
        // false.
        String[] currentParts = parseVersionToComponents(currentVersion);

        // 2. 空值校验（直接返回false）
        if (fixedParts == null || currentParts == null) {
            return false;
        }

        // 3. 逐组件比较（从主版本到hotfix号）
        for (int i = 0; i < Math.max(fixedParts.length, currentParts.length); i++) {
            // 如果修复版本组件更少，不需要升级
            if (i >= fixedParts.length) return false;
            // 如果当前版本组件更少，修复版本更高，需要升级
            if (i >= currentParts.length) return true;

            // 尝试将组件转换为数字进行比较
            try {
                // Reached only while both arrays still have a part at index i. Once one array runs
                // out, the longer array wins: fixed [2,5,0,RELEASE,hotfix,6] against current
                // [2,5,0] gives true, and fixed [2,5,0] against that longer current gives false.
                int fixedNum = Integer.parseInt(fixedParts[i]);
                int currentNum = Integer.parseInt(currentParts[i]);
                // Digit parts compare as ints, so "14" beats "5": fixed 2.5.0.RELEASE.hotfix14
                // against current 2.5.0.RELEASE.hotfix5 ties through "hotfix" and returns true. If
                // either side does not parse, because it has letters or digits beyond int range,
                // the catch falls back to case-sensitive compareTo, where digits sort before
                // letters.
                if (fixedNum > currentNum) return true;
                if (fixedNum < currentNum) return false;
            } catch (NumberFormatException e) {
                // 如果不能转换为数字，按字符串比较
                int cmp = fixedParts[i].compareTo(currentParts[i]);
                // The default version text from parseJarName is not numeric, so against a fixed
                // version starting with a digit this comparison is negative and no upgrade is
                // reported.
                if (cmp > 0) return true;
                if (cmp < 0) return false;
            }
        }

        // 4. 所有组件都相等 → 不需要升级
        return false;
    }

    /**
     * 将版本拆分为组件（示例：2.5.0.RELEASE.hotfix14 → ["2", "5", "0", "RELEASE", "hotfix", "14"]）
     *
     * @param version 版本字符串
     * @return 组件数组
     */
    private static String[] parseVersionToComponents(String version) {
        // Only null or empty input gives null; anything else gives an array, which can be empty,
        // e.g. "..." splits into no parts.
        if (version == null || version.isEmpty()) {
            return null;
        }

        // 按点分割版本号
        String[] parts = version.split("\\.");
        List<String> components = new ArrayList<>();

        for (String part : parts) {
            // 纯数字部分直接加入
            if (part.matches("\\d+")) {
                components.add(part);
            } else {
                // 对于非数字部分，尝试提取字母和数字
                Pattern pattern = Pattern.compile("([a-zA-Z]*)(\\d*)");
                Matcher matcher = pattern.matcher(part);
                if (matcher.matches()) {
                    String letters = matcher.group(1);
                    String numbers = matcher.group(2);
                    if (!letters.isEmpty()) {
                        components.add(letters);
                    }
                    if (!numbers.isEmpty()) {
                        components.add(numbers);
                    }
                } else {
                    // 如果无法解析，按原样添加
                    components.add(part);
                }
            }
        }

        return components.toArray(new String[0]);
    }

    /**
     * 核心校验方法：按「组件名+基线」精准匹配
     *
     * @param actualJarList 最新的Jar包实际列表（JarFileVO列表）
     * @param fixedJarList  固定的需修复问题Jar包列表（Map列表）
     */
    public static void checkJarVersions(List<JarFileVO> actualJarList, List<Map<String, String>> fixedJarList) {
        // 遍历所有Jar包
        for (JarFileVO jar : actualJarList) {
            // 1. 解析当前Jar包的组件名和实际版本
            Map<String, String> result = parseJarName(jar.getJarName());
            String jarName = result.get("name");          // 当前组件名（如weaver-common-async）
            String currentVersion = result.get("version");// 当前实际版本（如2.5.0.RELEASE.hotfix5）

            // 2. 当前基线（固定值）
            String baseline = "10.0.2410.01";

            // 3. 匹配两个核心条件：组件名+基线
            for (Map<String, String> fixedJarInfo : fixedJarList) {
                // 固定数据中的核心字段
                String fixedJarName = fixedJarInfo.get("jarName");   // 问题组件名
                String fixedBaseline = fixedJarInfo.get("baseline"); // 问题基线
                String fixedVersion = fixedJarInfo.get("fixedVersion"); // 目标修复版本

                // 匹配条件：组件名一致 + 基线一致
                boolean isJarNameMatch = fixedJarName.equals(jarName);
                // The baseline is compared with the constant set above, not with anything read
                // from the jar, so only entries with that exact baseline can match.
                boolean isBaselineMatch = fixedBaseline.equals(baseline);

                // 4. 仅当条件满足时，判断版本是否需要升级
                if (isJarNameMatch && isBaselineMatch) {
                    // 判断是否需要升级（修复版本 > 当前版本）
                    if (JarParser.needUpgrade(fixedVersion, currentVersion)) {
                        // 输出：包含负责人和问题描述的升级提示
                        String responsiblePerson = fixedJarInfo.get("responsiblePerson");
                        String issueDescription = fixedJarInfo.get("issueDescription");
                        // Output goes to standard output, one line per matching entry, so
                        // duplicate entries for one component print twice; nothing is returned.
                        System.out.printf("需升级：%s（基线：%s），当前版本：%s → 目标版本：%s，负责人：%s，问题：%s%n",
                                jarName, baseline, currentVersion, fixedVersion, responsiblePerson, issueDescription);
                    }
                }
            }
        }
    }

    /**
     * 获取固定的Jar包信息（按jarName和baseline匹配）
     */
    public static Map<String, String> getFixedJarInfo(String jarName, String baseline) {
        // Returns the first entry of the static list matching both fields exactly
        // (case-sensitive), or null; the stored map itself is returned, so caller changes alter
        // the shared data.
        for (Map<String, String> fixedJarInfo : fixedJarList) {
            if (fixedJarInfo.get("jarName").equals(jarName)
                    && fixedJarInfo.get("baseline").equals(baseline)) {
                return fixedJarInfo;
            }
        }
        return null;
    }

    /**
     * 解析JAR名称，分离基础名称和版本号
     *
     * @param jarName JAR文件名，例如 "fshealth-service-impl-10.0.2601.02.5.RELEASE.hotfix5.jar"
     * @return 包含name和version的Map
     */
    public static Map<String, String> parseJarName(String jarName) {
        Map<String, String> result = new HashMap<>();

        // 移除 .jar 后缀
        String coreName = jarName.replace(".jar", "");

        // coreName has every ".jar" occurrence removed, not only a trailing one. The pattern is
        // anchored at the end, and find takes the leftmost separator from which a digit-led
        // version runs to the end: "fshealth-service-impl-10.0.2601.02.5.RELEASE.hotfix5" skips
        // "-service" and "-impl" (no digit) and gives name "fshealth-service-impl" and version
        // "10.0.2601.02.5.RELEASE.hotfix5".
        Matcher matcher = VERSION_PATTERN.matcher(coreName);

        String name = coreName;  // 默认整个名称都算作基础名称
        String version = "未知版本"; // 默认版本为未知版本

        // With no match, e.g. "foo-2-bar", where the text after "2" is not dot-separated up to the
        // end, the whole core name is the name and the version keeps the default text; both
        // branches set both keys.
        if (matcher.find()) {
            // 找到版本号部分，分离基础名称和版本号
            int versionStartIndex = matcher.start(2); // 获取版本号部分的开始位置
            // start(1) is the position of the separator, so the separator belongs to neither name
            // nor version.
            name = coreName.substring(0, matcher.start(1)); // 分隔符之前的部分作为name
            version = coreName.substring(versionStartIndex);   // 分隔符之后直到末尾作为version

            result.put("name", name);
            result.put("version", version);
        } else {
            // 如果找不到版本号模式，使用默认值
            result.put("name", coreName);
            result.put("version", version);
        }

        return result;
    }
}
