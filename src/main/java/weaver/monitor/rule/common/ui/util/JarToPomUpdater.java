/*
 * Turns lists of removed and added JAR file paths into Maven dependency edits on a project POM. It
 * then either appends mvn deploy:deploy-file commands to a shell script or builds a zipped local
 * Maven repository holding the added JARs. parsePomFile drives the flow: it parses artifactId and
 * version from each JAR name and resolves the groupId from up to three POM files through
 * getDependencyByArtifactId. It passes the collected dependencies to processDependencies, which
 * edits the POM through DOM, and then hands a map of JAR path to dependency to one of the two
 * output methods. Paths and repository settings are read from cicd.properties once, at class
 * initialization, with built-in defaults, and no static field changes afterwards.
 */
package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;

public class JarToPomUpdater {

    /**
     * Each setting is read once when the class loads. StrUtil.emptyToDefault falls back to the
     * literal when the lookup yields null or an empty string, so later edits to cicd.properties do
     * not reach an already loaded class.
     */
    private static final String scriptFilePath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "scriptFilePath"), "/opt/script/deploy_script.sh");
    private static final String secPomFilePath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "secPomFilePath"), "/opt/original/sec-pom.xml");
    /**
     * repositoryId and repositoryUrl are inserted unquoted into every generated deploy command.
     */
    private static final String repositoryId  = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "repositoryId"), "rdc-releases");
    private static final String repositoryUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "repositoryUrl"), "https://packages.aliyun.com/maven/repository/example-release-repo/");
    /**
     * This field must stay declared after scriptFilePath, because defaultMavenRepositoryZipPath
     * reads scriptFilePath during static initialization and static fields initialize in textual
     * order. Moved above it, new File would receive null and class loading would fail. The default
     * is computed even when a setting is present, since it is an argument evaluated before the
     * call.
     */
    private static final String mavenRepositoryZipPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "mavenRepositoryZipPath"), defaultMavenRepositoryZipPath());

    /**
     * Selects what parsePomFile produces after editing the POM: DEPLOY_COMMAND appends shell
     * commands through generateDeployCommand, and MAVEN_REPOSITORY_ZIP builds an archive through
     * packageMavenRepositoryZip.
     */
    public enum JarOutputType {
        DEPLOY_COMMAND,
        MAVEN_REPOSITORY_ZIP
    }

    /**
     * Exposes the resolved archive location so callers can find the zip written in
     * MAVEN_REPOSITORY_ZIP mode; the value is fixed once the class has loaded.
     */
    public static String getMavenRepositoryZipPath() {
        return mavenRepositoryZipPath;
    }
    /**
     * 解析 Maven 依赖文件
     * @param gitPomFilePath GIT 中的 POM 文件路径
     * @param parentPomFilePath 父 POM 文件路径
     * @param delJarLines 删除的 JAR 文件行
     * @param addFileLines 新增的文件行
     */
    public static void parsePomFile(String gitPomFilePath, String parentPomFilePath, List<String> delJarLines, List<String> addFileLines) {
        // Keeps the four-argument signature working by choosing the deploy-script output.
        parsePomFile(gitPomFilePath, parentPomFilePath, delJarLines, addFileLines, JarOutputType.DEPLOY_COMMAND);
    }

    /**
     * Removed JARs are resolved against the Git POM, then secPomFilePath, then the parent POM, and
     * a source counts only when it yields exactly one match. Added JARs skip the Git POM, try
     * secPomFilePath under the same one-match rule, then take the first match from the parent POM.
     * Lines that do not end in "jar", do not fit the name pattern or find no groupId are logged
     * and skipped. Any exception, including one from processDependencies or the output step, is
     * logged and rethrown as a RuntimeException.
     */
    public static void parsePomFile(String gitPomFilePath, String parentPomFilePath, List<String> delJarLines, List<String> addFileLines, JarOutputType jarOutputType) {
        LoggerUtil.writeInfoLog("Starting JarToPomUpdater...");
        LoggerUtil.writeInfoLog("POM File Path: " + gitPomFilePath);
        LoggerUtil.writeInfoLog("Parent POM File Path: " + parentPomFilePath);
        LoggerUtil.writeInfoLog("JAR Output Type: " + jarOutputType);

        try {
            // 从 JAR 文件名中解析 artifactId 和 version
            Pattern pattern = Pattern.compile("^(?:.*?/)?(.+?)-(\\d.+)\\.jar$");
            Matcher matcher;

            // 收集所有删除的 JAR 对应的 Dependency 信息
            List<Dependency> delJarDependencies = new ArrayList<>();
            for (String line : delJarLines) {
                // The check lowercases the line but the pattern does not, so "Foo-1.0.JAR" passes
                // here and then ends up in the mismatch log below.
                if (!line.toLowerCase().endsWith("jar"))
                    continue;

                // Only the last path segment is matched. For a bare name lastIndexOf returns -1,
                // so the substring starts at 0 and keeps the whole line.
                String jarName = line.substring(line.lastIndexOf('/') + 1);
                matcher = pattern.matcher(jarName);

                if (matcher.find()) {
                    String artifactId = matcher.group(1);

                    // Delete entries carry only artifactId and groupId; removeDependenciesFromXml
                    // ignores version, so every version of that coordinate is removed.
                    Dependency dependency = new Dependency();
                    dependency.setArtifactId(artifactId);

                    // 先从 GIT POM 文件 中找依赖
                    List<Dependency> dependencyList = getDependencyByArtifactId(gitPomFilePath, artifactId);
                    // Two or more matches count as ambiguous and fall through to the next POM.
                    // That happens, for example, when an artifact appears in both dependencies and
                    // dependencyManagement of the same file.
                    if (!CollectionUtils.isEmpty(dependencyList) && dependencyList.size() == 1) {
                        String groupId = dependencyList.get(0).getGroupId();
                        dependency.setGroupId(groupId);
                        delJarDependencies.add(dependency);
                        continue;
                    }


                    // 其次从 特定 POM 文件 中找依赖
                    dependencyList = getDependencyByArtifactId(secPomFilePath, artifactId);
                    if (!CollectionUtils.isEmpty(dependencyList) && dependencyList.size() == 1) {
                        String groupId = dependencyList.get(0).getGroupId();
                        dependency.setGroupId(groupId);
                        delJarDependencies.add(dependency);
                        continue;
                    }

                    // 最后从 父 POM 文件 中找依赖
                    dependencyList = getDependencyByArtifactId(parentPomFilePath, artifactId);
                    if (!CollectionUtils.isEmpty(dependencyList) && dependencyList.size() == 1) {
                        String groupId = dependencyList.get(0).getGroupId();
                        dependency.setGroupId(groupId);
                        delJarDependencies.add(dependency);
                        continue;
                    }

                    // Reached when no source gives exactly one match, including when all three
                    // files are missing or unreadable, since lookups then return empty lists.
                    LoggerUtil.writeInfoLog("Jar " + jarName + " 匹配不到准确的GroupId 不做处理");
                }
                else {
                    LoggerUtil.writeInfoLog(StrUtil.format("删除JAR包[{}]文件名格式不匹配，原始行内容：{}", jarName, line));
                }
            }

            // 收集所有新增的 JAR
            List<Dependency> addJarDependencies = new ArrayList<>();
            // 记录新jar包的物理路径
            Map<String, Dependency> jarInfoMap = new HashMap<>();

            for (String line : addFileLines) {
                if (!line.toLowerCase().endsWith("jar"))
                    continue;


                String jarName = line.substring(line.lastIndexOf('/') + 1);
                matcher = pattern.matcher(jarName);

                // 根据 weaver-secondev-service 的安装路径确定 JAR 包的物理路径
                UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
                List<UpServerInfo> infos = upServerInfoManager.getServerInfosByServerName("weaver-secondev-service");
                if( CollectionUtils.isEmpty(infos) ) {
                    throw new RuntimeException("未找到 weaver-secondev-service 服务信息");
                }
                UpServerInfo upServerInfo = infos.get(0);
                String installPath = upServerInfo.getInstallPath();
                // The JAR path inside that server's WEB-INF/lib is only embedded in deploy
                // commands. The file itself is read only in zip mode, by packageMavenArtifact.
                String jarPath = SharedUtility.formatLinuxPath(installPath) + "/webapps/ROOT/WEB-INF/lib/" + jarName;

                if (matcher.find()) {
                    String artifactId = matcher.group(1);
                    String version = matcher.group(2);

                    Dependency dependency = new Dependency();
                    dependency.setArtifactId(artifactId);
                    dependency.setVersion(version);

                    // 从 特定的 POM 文件中查找依赖
                    List<Dependency> dependencyList = getDependencyByArtifactId(secPomFilePath, artifactId);
                    if (!CollectionUtils.isEmpty(dependencyList) && dependencyList.size() == 1) {
                        String groupId = dependencyList.get(0).getGroupId();
                        dependency.setGroupId(groupId);
                        // Exclusions come from the matched POM entry, so the dependency written to
                        // the Git POM carries the same exclusion list.
                        dependency.setExclusions(dependencyList.get(0).getExclusions());
                        addJarDependencies.add(dependency);
                        jarInfoMap.put(jarPath, dependency);
                        continue;
                    }

                    // 最后从 父 POM 文件中查找依赖
                    dependencyList = getDependencyByArtifactId(parentPomFilePath, artifactId);
                    // Unlike the earlier lookups, any non-empty result is accepted here and the
                    // first entry wins. In getDependencyByArtifactId order, that is a direct
                    // dependency ahead of a dependencyManagement entry.
                    if (!CollectionUtils.isEmpty(dependencyList)) {
                        String groupId = dependencyList.get(0).getGroupId();
                        dependency.setExclusions(dependencyList.get(0).getExclusions());
                        dependency.setGroupId(groupId);
                        addJarDependencies.add(dependency);
                        jarInfoMap.put(jarPath, dependency);
                        continue;
                    }

                    LoggerUtil.writeInfoLog(StrUtil.format("新增JAR包[{}] 匹配不到准确的GroupId 不做处理", jarName));
                }
                else {
                    LoggerUtil.writeInfoLog(StrUtil.format("新增JAR包[{}]文件名格式不匹配，原始行内容：{}", jarName, line));
                }
            }

            // 更新 POM 文件后，按输出类型打包仓库或生成部署命令
            processDependencies(gitPomFilePath, addJarDependencies, delJarDependencies);

            // Any other value, null included, takes the deploy-command branch.
            if (JarOutputType.MAVEN_REPOSITORY_ZIP == jarOutputType) {
                packageMavenRepositoryZip(jarInfoMap);
            } else {
                generateDeployCommand(jarInfoMap);
            }

            LoggerUtil.writeInfoLog("POM file updated successfully!");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Error occurred: " + e.getMessage());
            throw new RuntimeException("POM file update failed: " + e.getMessage(), e);
        }
    }

    /**
     * 处理POM文件中的依赖，包括删除和新增
     * 
     * @param pomPath 原始POM文件路径
     * @param addJarDependencies 需要新增的依赖
     * @param delJarDependencies 需要删除的依赖
     */
    public static void processDependencies(String pomPath, List<Dependency> addJarDependencies, List<Dependency> delJarDependencies) {
        // Precondition: the POM must exist. The check runs outside the try, so this exception
        // reaches the caller unwrapped.
        if (StrUtil.isEmpty(pomPath) || !new File(pomPath).exists()) {
            throw new IllegalArgumentException("Invalid POM file path: " + pomPath);
        }

        try {
            File pomFile = new File(pomPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Stops the parser from fetching an external DTD referenced by the POM and enables the
            // JAXP secure-processing limits; validation stays off, so parsing never needs the DTD.
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbFactory.setValidating(false); // 禁用 DTD 验证
            // With namespace awareness the default Maven namespace stays on the elements. The
            // plain-name lookups below, such as "dependencies", still match because POM elements
            // carry no prefix.
            dbFactory.setNamespaceAware(true); // 启用命名空间支持
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(pomFile);

            // 保留原始命名空间和 schemaLocation
            Element projectElement = doc.getDocumentElement();
            // Read before any edit and set back before writing. getAttribute returns an empty
            // string for an absent attribute, which the restore steps below treat as nothing to
            // restore.
            String xmlns = projectElement.getAttribute("xmlns");
            String xmlnsXsi = projectElement.getAttribute("xmlns:xsi");
            String schemaLocation = projectElement.getAttribute("xsi:schemaLocation");

            // Removal runs before addition, so a coordinate present in both lists is first deleted
            // and then appended fresh with the new version, bypassing the version comparison.
            if (!CollectionUtils.isEmpty(delJarDependencies)) {
                NodeList dependenciesNodes = doc.getElementsByTagName("dependencies");
                Element dependenciesElement = findProjectDependencies(dependenciesNodes, projectElement);
                if (dependenciesElement == null) {
                    LoggerUtil.writeInfoLog("No dependencies section found in POM file");
                    // Returning here skips the additions and the final write, so the file is left
                    // as it was.
                    return;
                }
                removeDependenciesFromXml(doc, dependenciesElement, delJarDependencies);
            }

            if (!CollectionUtils.isEmpty(addJarDependencies)) {
                NodeList dependenciesNodes = doc.getElementsByTagName("dependencies");
                Element dependenciesElement = findProjectDependencies(dependenciesNodes, projectElement);
                if (dependenciesElement == null) {
                    LoggerUtil.writeInfoLog("No dependencies section found in POM file");
                    // Returning here skips the final write, so removals already applied to the
                    // in-memory document are not saved.
                    return;
                }
                addDependenciesToXml(doc, dependenciesElement, addJarDependencies);
            }

            // 设置Transformer以保持格式
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            // Sets the number of spaces per indent level used by the built-in transformer; indent
            // "yes" alone leaves the width to the implementation.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            // 恢复原始命名空间和 schemaLocation
            if (!StrUtil.isEmpty(xmlns)) {
                projectElement.setAttribute("xmlns", xmlns);
            }
            if (!StrUtil.isEmpty(xmlnsXsi)) {
                projectElement.setAttribute("xmlns:xsi", xmlnsXsi);
            }
            // schemaLocation is put back only when the xsi prefix declaration was also present, so
            // the prefix it uses stays bound.
            if (!StrUtil.isEmpty(xmlnsXsi) && !StrUtil.isEmpty(schemaLocation)) {
                projectElement.setAttribute("xsi:schemaLocation", schemaLocation);
            }

            // 保存修改后的POM文件
            DOMSource source = new DOMSource(doc);
            // The original POM is overwritten in place; no backup copy is made.
            StreamResult result = new StreamResult(pomFile);
            transformer.transform(source, result);

        } catch (Exception e) {
            throw new RuntimeException("Failed to process POM file: " + e.getMessage(), e);
        }
    }

    /**
     * Only a dependencies element whose parent is the project root qualifies, so sections under
     * dependencyManagement, profiles or plugins are never edited. Returns null when the POM has no
     * top-level section.
     */
    private static Element findProjectDependencies(NodeList dependenciesNodes, Element projectElement) {
        for (int i = 0; i < dependenciesNodes.getLength(); i++) {
            if (dependenciesNodes.item(i).getParentNode() == projectElement) {
                return (Element) dependenciesNodes.item(i);
            }
        }
        return null;
    }

    private static void removeDependenciesFromXml(Document doc, Element dependenciesElement, List<Dependency> delJarDependencies) {
        NodeList dependencies = dependenciesElement.getElementsByTagName("dependency");
        // Walks backwards because the NodeList is live: removing item i shifts later items down,
        // and a forward loop would skip the item after each removal.
        for (int i = dependencies.getLength() - 1; i >= 0; i--) {
            Element dependency = (Element) dependencies.item(i);
            // getElementText returns an empty string for a missing tag, so an entry without
            // groupId can only match a delete request whose groupId is also empty.
            String groupId = getElementText(dependency, "groupId");
            String artifactId = getElementText(dependency, "artifactId");

            // A delete request must match both parts; groupId alone or artifactId alone is not
            // enough.
            boolean shouldRemove = delJarDependencies.stream()
                    .anyMatch(delDep ->
                            delDep.getGroupId().equals(groupId) &&
                                    delDep.getArtifactId().equals(artifactId));

            if (shouldRemove) {
                dependenciesElement.removeChild(dependency);
                LoggerUtil.writeInfoLog("已删除依赖: " + groupId + ":" + artifactId);
            }
        }
    }

    private static void addDependenciesToXml(Document doc, Element dependenciesElement, List<Dependency> addJarDependencies) {
        for (Dependency newDep : addJarDependencies) {
            // 检查依赖是否已存在
            NodeList existingDeps = dependenciesElement.getElementsByTagName("dependency");
            boolean shouldUpdate = false;
            Element existingDep = null;
            String existingVersion = null;

            for (int i = 0; i < existingDeps.getLength(); i++) {
                Element dep = (Element) existingDeps.item(i);
                String groupId = getElementText(dep, "groupId");
                String artifactId = getElementText(dep, "artifactId");

                // Matches on groupId and artifactId only; the first such entry in document order
                // is the one considered.
                if (newDep.getGroupId().equals(groupId) && newDep.getArtifactId().equals(artifactId)) {
                    shouldUpdate = true;
                    existingDep = dep;
                    existingVersion = getElementText(dep, "version");
                    break;
                }
            }

            // 如果依赖已存在且版本不同，判断是否需要更新
            if (shouldUpdate && existingDep != null) {
                // Equal versions change nothing, exclusions included. A missing version element
                // gives "", which differs from any real version and then fails to parse in
                // shouldUpdateVersion, so the entry is kept.
                if (existingVersion != null && !existingVersion.equals(newDep.getVersion())) {
                    // 版本比较逻辑
                    if (shouldUpdateVersion(existingVersion, newDep.getVersion())) {
                        // 更新版本号
                        NodeList versionNodes = existingDep.getElementsByTagName("version");
                        if (versionNodes.getLength() > 0) {
                            versionNodes.item(0).setTextContent(newDep.getVersion());
                            LoggerUtil.writeInfoLog("Updated dependency version: " +
                                    newDep.getGroupId() + ":" + newDep.getArtifactId() +
                                    " from " + existingVersion + " to " + newDep.getVersion());
                        }

                        // 更新依赖的 exclusions
                        updateExclusions(doc, existingDep, newDep.getExclusions());
                    } else {
                        LoggerUtil.writeInfoLog("Keeping existing version " + existingVersion +
                                " for " + newDep.getGroupId() + ":" + newDep.getArtifactId() +
                                " (new version " + newDep.getVersion() + " not applied)");
                    }
                }
            } else {
                // 添加新依赖到文档末尾
                dependenciesElement.appendChild(doc.createTextNode("\n        ")); // 添加缩进

                Element newDependency = doc.createElement("dependency");
                newDependency.appendChild(doc.createTextNode("\n            ")); // 添加缩进

                appendElement(doc, newDependency, "groupId", newDep.getGroupId());
                newDependency.appendChild(doc.createTextNode("\n            "));
                appendElement(doc, newDependency, "artifactId", newDep.getArtifactId());
                newDependency.appendChild(doc.createTextNode("\n            "));
                // No scope or type is written, so the new entry uses Maven's default compile scope
                // and jar type.
                appendElement(doc, newDependency, "version", newDep.getVersion());

                // 添加 exclusions
                if (!CollectionUtils.isEmpty(newDep.getExclusions())) {
                    addExclusions(doc, newDependency, newDep.getExclusions());
                }

                newDependency.appendChild(doc.createTextNode("\n        "));
                dependenciesElement.appendChild(newDependency);
                LoggerUtil.writeInfoLog("Added new dependency: " +
                        newDep.getGroupId() + ":" + newDep.getArtifactId() +
                        ":" + newDep.getVersion());
            }
        }
    }

    /**
     * 判断是否应该更新版本
     * @param existingVersion 现有版本
     * @param newVersion 新版本
     * @return 如果应更新为新版本则返回 true
     */
    private static boolean shouldUpdateVersion(String existingVersion, String newVersion) {
        try {
            // 移除版本号中的 SNAPSHOT 等后缀标识
            String cleanExisting = existingVersion.replaceAll("(?i)(-SNAPSHOT|-RELEASE|-RC\\d*|-ALPHA|-BETA)", "");
            String cleanNew = newVersion.replaceAll("(?i)(-SNAPSHOT|-RELEASE|-RC\\d*|-ALPHA|-BETA)", "");

            // 按点分割版本号
            String[] existingParts = cleanExisting.split("\\.");
            String[] newParts = cleanNew.split("\\.");

            // 比较每个版本号段
            int maxParts = Math.max(existingParts.length, newParts.length);
            for (int i = 0; i < maxParts; i++) {
                int existing = i < existingParts.length ? Integer.parseInt(existingParts[i]) : 0;
                int next = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;

                if (next > existing) {
                    return true;
                } else if (next < existing) {
                    return false;
                }
            }

            boolean existingIsSnapshot = existingVersion.toUpperCase().contains("SNAPSHOT");
            boolean newIsSnapshot = newVersion.toUpperCase().contains("SNAPSHOT");

            // 数字部分相同时，仅当现有版本不是SNAPSHOT而新版本是SNAPSHOT时更新
            if (!existingIsSnapshot && newIsSnapshot) {
                return true;
            }

            return false;
        } catch (NumberFormatException e) {
            LoggerUtil.writeInfoLog("Warning: Unable to compare versions " + existingVersion +
                    " and " + newVersion + ". Keeping existing version.");
            return false;
        }
    }

    /**
     * Existing exclusions elements under the dependency are removed first; the new list, if
     * non-empty, is then appended at the end of the dependency, and a null or empty list adds
     * nothing.
     */
    private static void updateExclusions(Document doc, Element dependencyElement, List<Exclusion> newExclusions) {
        // 移除现有的 exclusions 元素
        NodeList existingExclusions = dependencyElement.getElementsByTagName("exclusions");
        for (int i = 0; i < existingExclusions.getLength(); i++) {
            dependencyElement.removeChild(existingExclusions.item(i));
        }

        // 如果有新的 exclusions，添加它们
        if (!CollectionUtils.isEmpty(newExclusions)) {
            addExclusions(doc, dependencyElement, newExclusions);
        }
    }

    /**
     * Builds one exclusions block with one exclusion per entry, holding only groupId and
     * artifactId. It is indented with text nodes of twelve, sixteen and twenty spaces so it sits
     * inside a dependency.
     */
    private static void addExclusions(Document doc, Element dependencyElement, List<Exclusion> exclusions) {
        dependencyElement.appendChild(doc.createTextNode("\n            "));
        Element exclusionsElement = doc.createElement("exclusions");

        for (Exclusion exclusion : exclusions) {
            exclusionsElement.appendChild(doc.createTextNode("\n                "));
            Element exclusionElement = doc.createElement("exclusion");

            exclusionElement.appendChild(doc.createTextNode("\n                    "));
            appendElement(doc, exclusionElement, "groupId", exclusion.getGroupId());
            exclusionElement.appendChild(doc.createTextNode("\n                    "));
            appendElement(doc, exclusionElement, "artifactId", exclusion.getArtifactId());
            exclusionElement.appendChild(doc.createTextNode("\n                "));

            exclusionsElement.appendChild(exclusionElement);
        }

        exclusionsElement.appendChild(doc.createTextNode("\n            "));
        dependencyElement.appendChild(exclusionsElement);
    }

    private static void appendElement(Document doc, Element parent, String tagName, String content) {
        Element element = doc.createElement(tagName);
        // setTextContent stores the raw string, and the serializer escapes markup characters when
        // the document is written.
        element.setTextContent(content);
        parent.appendChild(element);
    }

    private static String getElementText(Element parent, String tagName) {
        // The lookup is deep, so it returns the first matching descendant in document order, and
        // the result is "" rather than null when the tag is absent.
        NodeList nodeList = parent.getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }
        return "";
    }

    /**
     * 根据 artifactId 从 POM 文件中查找依赖信息。
     *
     *
     * @param pomFilePath     POM 文件路径
     * @param targetArtifactId ArtifactId
     * @return 匹配的依赖列表；如果未找到或读取失败，则返回空列表
     */
    public static List<Dependency> getDependencyByArtifactId(String pomFilePath, String targetArtifactId) {
        // 检查文件是否存在
        if (!FileUtil.exist(pomFilePath)) {
            // A missing file yields an empty list, so callers move on to the next POM instead of
            // failing.
            return new ArrayList<>();
        }

        try {
            // 使用 Maven POM 解析器
            MavenXpp3Reader reader = new MavenXpp3Reader();
            // The reader parses the raw file only, with no inheritance, property or BOM
            // resolution, so a groupId written as a property reference comes back as that literal
            // text.
            Model model = reader.read(new FileReader(pomFilePath));

            List<Dependency> matchingDeps = new ArrayList<>();

            // 查找匹配的依赖项并转换为 Dependency 对象
            matchingDeps.addAll(model.getDependencies().stream()
                    .filter(dep -> dep.getArtifactId().equals(targetArtifactId))
                    .map(JarToPomUpdater::cloneDependency)  // 将依赖项转换为 Dependency 对象
                    .collect(Collectors.toList()));

            // 查找 dependencyManagement 中的依赖项
            if (model.getDependencyManagement() != null &&
                    model.getDependencyManagement().getDependencies() != null) {
                matchingDeps.addAll(
                        model.getDependencyManagement().getDependencies().stream()
                                .filter(dep -> dep.getArtifactId().equals(targetArtifactId))
                                .map(JarToPomUpdater::cloneDependency)  // 将依赖项转换为 Dependency 对象
                                .collect(Collectors.toList())
                );
            }

            return matchingDeps;  // 返回匹配的依赖项列表
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Error reading POM file " + pomFilePath + ": " + e.getMessage());
            // Any read or parse error returns an empty, unmodifiable list; callers only read it.
            return Collections.emptyList();  // 返回空列表
        }
    }

    /**
     * 将 Dependency 克隆为 Dependency 对象
     *
     * @param dep 原始依赖项
     * @return 克隆的 Dependency 对象
     */
    private static Dependency cloneDependency(Dependency dep) {
        // The copy lets callers change the result without touching the parsed model. The exclusion
        // list is new but holds the same Exclusion objects.
        Dependency info = new Dependency();
        info.setGroupId(dep.getGroupId());
        info.setArtifactId(dep.getArtifactId());
        info.setVersion(dep.getVersion());
        info.setScope(dep.getScope());
        info.setOptional(dep.getOptional());
        info.setExclusions(new ArrayList<>(dep.getExclusions()));  // 克隆排除项列表
        return info;
    }

    /**
     * 生成部署命令并追加到部署脚本文件中
     *
     * @param jarInfoMap Jar包路径及对应的 Dependency
     */
    private static void generateDeployCommand(Map<String, Dependency> jarInfoMap) throws IOException {
        // An empty map returns before the backup step, leaving any existing script untouched.
        if (jarInfoMap == null || jarInfoMap.isEmpty()) {
            LoggerUtil.writeInfoLog("No JARs to deploy");
            return;
        }

        // 备份旧的部署脚本文件
        File scriptFile = new File(scriptFilePath);
        if (scriptFile.exists()) {
            // The old script is moved aside with a minute-precision yyyyMMddHHmm suffix, so the
            // append below starts a fresh file. Because override is true, two runs in the same
            // minute replace the earlier backup.
            FileUtil.move(scriptFile, new File(scriptFilePath + "-" + DateUtil.format(new Date(), "yyyyMMddHHmm")), true);
        }

        // 创建父目录（如果不存在）
        scriptFile.getParentFile().mkdirs();
        List<String> deployCommands = new ArrayList<>();

        // Commands follow HashMap key order, not the order of addFileLines.
        for (String jarPath : jarInfoMap.keySet()) {
            Dependency dependency = jarInfoMap.get(jarPath);

            // 仓库凭据以环境变量占位符的形式写入脚本
            String repoUsername = "${MAVEN_USERNAME}";
            String repoPassword = "${MAVEN_PASSWORD}";

            String groupId = dependency.getGroupId();
            String artifactId = dependency.getArtifactId();
            String version = dependency.getVersion();
            String packaging = "jar";

            // 构建 mvn 命令
            String command = String.format(
                    "mvn -Drepo.username=%s -Drepo.password=%s -s settings.xml deploy:deploy-file " +
                            "-Dfile=%s " +
                            "-DrepositoryId=%s " +
                            "-Durl=%s " +
                            "-DgroupId=%s " +
                            "-DartifactId=%s " +
                            "-Dversion=%s " +
                            "-Dpackaging=%s",
                    repoUsername, repoPassword, shellQuote(jarPath), repositoryId, repositoryUrl,
                    shellQuote(groupId), shellQuote(artifactId), shellQuote(version), packaging
            );

            deployCommands.add(command);
            LoggerUtil.writeInfoLog("    Generated deploy command: " + command);
        }

        // 写入文件
        try (BufferedWriter scriptWriter = new BufferedWriter(new FileWriter(scriptFile, true))) {
            for (String command : deployCommands) {
                scriptWriter.write(command);
                scriptWriter.newLine();
            }
            scriptWriter.flush();
            LoggerUtil.writeInfoLog("Deployment script updated successfully at: " + scriptFilePath);
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "Failed to write deployment script: " + e.getMessage());
            // Rethrown so that parsePomFile reports the whole run as failed.
            throw e; // 重新抛出异常
        }
    }

    // 将参数用单引号包裹，避免文件名中的特殊字符被 shell 解释
    private static String shellQuote(String value) {
        // Closes the quote, emits an escaped quote and reopens it, so "O'Brien.jar" becomes
        // 'O'\''Brien.jar'. A null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private static void packageMavenRepositoryZip(Map<String, Dependency> jarInfoMap) throws IOException {
        // With nothing to package, any zip from an earlier run stays in place.
        if (jarInfoMap == null || jarInfoMap.isEmpty()) {
            LoggerUtil.writeInfoLog("No JARs to package");
            return;
        }

        File zipFile = new File(mavenRepositoryZipPath);
        File parentFile = zipFile.getParentFile();
        if (parentFile != null) {
            FileUtil.mkdir(parentFile);
        }

        // Checked after mkdir, so a path naming an existing directory fails before anything is
        // deleted.
        if (zipFile.isDirectory()) {
            throw new IOException("Maven repository zip path is a directory: " + zipFile.getAbsolutePath());
        }

        // The old archive is removed before packaging, so a failure below leaves no zip at all.
        if (zipFile.exists()) {
            FileUtil.del(zipFile);
        }

        Path tempParentPath = parentFile == null ? new File(".").toPath() : parentFile.toPath();
        // The staging directory sits beside the zip, not inside it, so the walk in zipDirectory
        // never picks up the archive being written. createTempDirectory appends a unique suffix to
        // the given prefix.
        File repositoryRoot = Files.createTempDirectory(tempParentPath, zipFile.getName() + ".repo.").toFile();
        try {
            for (Map.Entry<String, Dependency> entry : jarInfoMap.entrySet()) {
                packageMavenArtifact(repositoryRoot, entry.getKey(), entry.getValue());
            }

            zipDirectory(repositoryRoot.toPath(), zipFile);
            LoggerUtil.writeInfoLog("Maven repository package created successfully at: " + mavenRepositoryZipPath);
        } finally {
            // Runs on success and failure alike, so no staging tree is left behind.
            FileUtil.del(repositoryRoot);
        }
    }

    private static void packageMavenArtifact(File repositoryRoot, String jarPath, Dependency dependency) throws IOException {
        // Null or blank coordinates cannot be mapped to a repository path, so the run fails before
        // any file for this JAR is written.
        if (dependency == null
                || StrUtil.isBlank(dependency.getGroupId())
                || StrUtil.isBlank(dependency.getArtifactId())
                || StrUtil.isBlank(dependency.getVersion())) {
            throw new IllegalArgumentException("Invalid Maven dependency metadata for jar: " + jarPath);
        }

        // The coordinate checks and the root check below both run before any directory or file is
        // created.
        validateMavenCoordinate(dependency, jarPath);

        File sourceJar = new File(jarPath);
        if (!sourceJar.isFile()) {
            throw new FileNotFoundException("JAR file not found: " + jarPath);
        }

        // For example, groupId "org.sample", artifactId "demo" and version "1.0" give
        // org/sample/demo/1.0/demo-1.0.jar plus demo-1.0.pom, the standard Maven repository
        // layout.
        String artifactFileName = dependency.getArtifactId() + "-" + dependency.getVersion();
        File artifactDir = new File(repositoryRoot, dependency.getGroupId().replace('.', File.separatorChar)
                + File.separator + dependency.getArtifactId()
                + File.separator + dependency.getVersion());
        ensurePathInRepositoryRoot(repositoryRoot, artifactDir);
        FileUtil.mkdir(artifactDir);

        File targetJar = new File(artifactDir, artifactFileName + ".jar");
        // REPLACE_EXISTING lets a second map entry with the same coordinate overwrite the first
        // copy.
        java.nio.file.Files.copy(sourceJar.toPath(), targetJar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        File targetPom = new File(artifactDir, artifactFileName + ".pom");
        FileUtil.writeString(buildMinimalPom(dependency), targetPom, StandardCharsets.UTF_8);

        // Both the JAR and the POM get a .md5 and a .sha1 sidecar, four files per artifact, each
        // written next to the file it describes.
        writeChecksum(targetJar, "MD5", ".md5");
        writeChecksum(targetJar, "SHA-1", ".sha1");
        writeChecksum(targetPom, "MD5", ".md5");
        writeChecksum(targetPom, "SHA-1", ".sha1");
        LoggerUtil.writeInfoLog("Packaged Maven artifact: " + dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getVersion());
    }

    private static void validateMavenCoordinate(Dependency dependency, String jarPath) {
        validateCoordinatePart("groupId", dependency.getGroupId(), "^[A-Za-z0-9_\\-.]+$", jarPath);
        validateCoordinatePart("artifactId", dependency.getArtifactId(), "^[A-Za-z0-9_\\-.]+$", jarPath);
        validateCoordinatePart("version", dependency.getVersion(), "^[A-Za-z0-9_\\-.]+$", jarPath);
    }

    private static void validateCoordinatePart(String fieldName, String value, String pattern, String jarPath) {
        // Allows only letters, digits, underscore, hyphen and dot, and rejects any "..", such as
        // "1.0..2" or "..", so no part can climb out of the repository directory. The value is
        // non-null here because packageMavenArtifact checked isBlank first.
        if (!value.matches(pattern) || value.contains("..")) {
            throw new IllegalArgumentException("Invalid Maven " + fieldName + " for jar " + jarPath + ": " + value);
        }
    }

    private static void ensurePathInRepositoryRoot(File repositoryRoot, File artifactDir) throws IOException {
        // A trailing separator is added to both canonical paths, so a sibling such as "repo.x2"
        // cannot pass as lying under "repo.x". Canonicalization also resolves links and "."
        // segments first.
        String rootPath = repositoryRoot.getCanonicalPath() + File.separator;
        String artifactPath = artifactDir.getCanonicalPath() + File.separator;
        if (!artifactPath.startsWith(rootPath)) {
            throw new IOException("Maven artifact path escapes repository root: " + artifactDir.getAbsolutePath());
        }
    }

    /**
     * The generated POM declares only coordinates and jar packaging, with no dependencies or
     * exclusions, so the packaged artifact carries no transitive dependency information.
     */
    private static String buildMinimalPom(Dependency dependency) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"\n"
                + "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "         xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"
                + "    <modelVersion>4.0.0</modelVersion>\n"
                + "    <groupId>" + escapeXml(dependency.getGroupId()) + "</groupId>\n"
                + "    <artifactId>" + escapeXml(dependency.getArtifactId()) + "</artifactId>\n"
                + "    <version>" + escapeXml(dependency.getVersion()) + "</version>\n"
                + "    <packaging>jar</packaging>\n"
                + "</project>\n";
    }

    private static void writeChecksum(File file, String algorithm, String suffix) throws IOException {
        // The sidecar holds only the lowercase hex digest, with no file name, and is written at
        // the file's absolute path plus the suffix, such as demo-1.0.jar.sha1.
        FileUtil.writeString(digest(file, algorithm), file.getAbsolutePath() + suffix, StandardCharsets.UTF_8);
    }

    private static String digest(File file, String algorithm) throws IOException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                // Reads in 8192-byte chunks, so a large JAR is never loaded whole.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, len);
                }
            }

            StringBuilder hex = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Writes two lowercase hex digits per byte: 32 characters for MD5, 40 for SHA-1.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including an unknown algorithm name, surfaces as an IOException naming
            // the file.
            throw new IOException("Failed to calculate " + algorithm + " checksum for " + file.getAbsolutePath(), e);
        }
    }

    private static void zipDirectory(Path sourceDir, File zipFile) throws IOException {
        List<Path> files;
        // The listing is collected and the stream closed before writing. Only regular files are
        // kept, so the zip has no directory entries.
        try (Stream<Path> stream = Files.walk(sourceDir)) {
            files = stream.filter(Files::isRegularFile).collect(Collectors.toList());
        }

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (Path file : files) {
                // Entry names are relative to the staging root, with File.separatorChar turned
                // into forward slashes, such as "org/sample/demo/1.0/demo-1.0.jar", so the archive
                // unpacks straight into a repository root.
                String entryName = sourceDir.relativize(file).toString().replace(File.separatorChar, '/');
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                Files.copy(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }

    private static String escapeXml(String text) {
        // The ampersand is replaced first, so the entities produced by the later replacements are
        // not escaped again: "a&<b" becomes "a&amp;&lt;b".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String defaultMavenRepositoryZipPath() {
        // Places the zip beside the deploy script, which with the default script path gives
        // /opt/script/maven-repository.zip. A bare script file name gives a relative name resolved
        // against the working directory.
        File scriptFile = new File(scriptFilePath);
        File parentFile = scriptFile.getParentFile();
        if (parentFile == null) {
            return "maven-repository.zip";
        }
        return new File(parentFile, "maven-repository.zip").getAbsolutePath();
    }

}
