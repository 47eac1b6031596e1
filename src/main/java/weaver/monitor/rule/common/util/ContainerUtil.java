/*
 * Builds one container image or other deployable artifact per selected service, and records where
 * each one went. makingImages first loads the docker settings into static fields (configValues,
 * isNormalDeploy, imageTag). It then prepares the docker side: registry login, base Dockerfiles,
 * base image upgrades and base image checks. Each accepted server's files are staged by
 * compressServer and sent through exactly one path: docker build with push or local save, git
 * push, Artifactory upload, Nexus upload, or the second-dev repository sync. Results accumulate in
 * the static dockerUrl map and in a per-run log file. Nearly every external step is a docker, git
 * or shell command, and failures are either wrapped in exceptions or only logged, depending on the
 * step.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.apache.maven.wagon.repository.Repository;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.jfrog.artifactory.client.Artifactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.container.service.ImageCompileProgressReporter;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.exception.GitPushException;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Every member is static and the per-run state lives in static fields, so one run's results are
 * whatever loadConfigurations and prepareImageBuildEnvironment reset plus what the server loop
 * writes into dockerUrl.
 */
public class ContainerUtil {

    /**
     * 只构建并保存镜像，不推送远端仓库
     */
    public static final String SAVE_IMAGE_ONLY_KEY = "saveImageOnly";

    /**
     *  手动登录docker仓库判定条件
     */
    private static final String REGISTRY_LOGIN_TYPE_KEY = "registryLoginType";
    /**
     * Registry host given to docker login in ECR mode; basic login uses the imageRepository
     * setting instead.
     */
    private static final String REGISTRY_LOGIN_URL_KEY = "registryLoginUrl";
    private static final String LOGIN_TYPE_BASIC = "basic";
    private static final String LOGIN_TYPE_ECR = "ecr";
    /**
     * Keys for ECR login: a container image and script that print the registry password, plus four
     * AWS values passed to that script as flags. All seven must be non-blank when
     * registryLoginType is ecr.
     */
    private static final String ECR_TOKEN_IMAGE_KEY = "ecrTokenImage";
    private static final String ECR_TOKEN_SCRIPT_KEY = "ecrTokenScript";
    private static final String AWS_ACCESS_KEY_ID_KEY = "awsAccessKeyId";
    private static final String AWS_SECRET_ACCESS_KEY = "awsSecretAccessKey";
    private static final String AWS_REGION_NAME_KEY = "awsRegionName";
    private static final String AWS_ACCOUNT_ID_KEY = "awsAccountId";

    /** 保存本地镜像时的固定输出目录 */
    private static final String LOCAL_IMAGE_RESULT_DIR = "result";
    /**
     * 镜像前缀
     */
    private static final String IMAGE_PREFIX = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imagePrefix"), "");

    /**
     * 镜像地址日志文件名格式
     */
    private static final String DOCKER_URL_LOG_FORMAT = "dockerurl-{}.log";
    /**
     * 镜像Tag
     */
    private static final String IMAGE_TAG_FORMAT = "yyyyMMddHHmm";

    /**
     * Server registry for the UPGRADE action type; its getAllServerInfos list is what makingImages
     * iterates over.
     */
    private static final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    /**
     * Resolves a server name to its package name, which getProjectName turns into the image
     * repository name.
     */
    private static final MicroServerManager microServerManager = MicroServerManager.getInstance();

    /**
     * 基线业务数据源
     */
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Maps server name to artifact reference for the current run. makingImages returns this same
     * instance, not a copy. It is cleared only in prepareImageBuildEnvironment, which returns
     * early outside plain image mode, so in git, Artifactory and Nexus modes entries from earlier
     * runs remain.
     */
    private static final Map<String, String> dockerUrl = new HashMap<>();
    /**
     * Same file as DOCKER_CONFIG_PATH. Every CONFIG_KEYS entry, imageRepository,
     * continueProductImage and enableKubectl are read from it.
     */
    private static final String CONFIG_PATH = ConfigPath.DOCKER_CONFIG_PATH;
    //配置项的key及默认值
    private static final Map<String, String> CONFIG_KEYS = new HashMap<String, String>() {{
        // Defaults applied by loadConfigurations when a setting is empty. Flags use "1" for on,
        // and any other value counts as off. Only keys listed here end up in configValues.
        put("enableAutoDeploy", "0");
        put("valuesYamlPath", "");
        put("pushDockerfile", "0");
        put("imagePrefix", "");
        put("saveImageOnly", "0");
        put("pushToGit", "0");
        put("gitAddress", "");
        put("branch", "");
        put("enableArtifactory", "0");
        put("artifactoryUserName", "");
        put("artifactoryPassword", "");
        put("artifactoryUrl", "");
        put("artifactoryRepoName", "");
        put("enableSecondDevCICD", "0");
        put("pomParser", "0");
        put("secondDevGitUrl", "");
        put("secondDevGitBranch", "");
        put("gitUsername", "");
        put("gitPassword", "");
        put("enableNexus", "0");
        put("nexusUrl", "");
        put("nexusUsername", "");
        put("nexusPassword", "");
        put("nexusRepository", "");
        put("nexusPathPrefix", "");
        // Login type defaults to basic here, matching the fallback that loginRepository applies on
        // its own.
        put(REGISTRY_LOGIN_TYPE_KEY, LOGIN_TYPE_BASIC);
        put(REGISTRY_LOGIN_URL_KEY, "");
        put(ECR_TOKEN_IMAGE_KEY, "");
        put(ECR_TOKEN_SCRIPT_KEY, "");
        put(AWS_ACCESS_KEY_ID_KEY, "");
        put(AWS_SECRET_ACCESS_KEY, "");
        put(AWS_REGION_NAME_KEY, "");
        put(AWS_ACCOUNT_ID_KEY, "");
    }};
    /**
     * Filled by loadConfigurations. It is null until the first run, and isSaveImageOnlyEnabled
     * treats null as save-only being off.
     */
    private static Map<String, String> configValues;
    /**
     * True when none of pushToGit, enableArtifactory or enableNexus is "1". It starts as false, so
     * prepareImageBuildEnvironment does nothing if called before loadConfigurations.
     */
    private static boolean isNormalDeploy;
    private static String imageRepositoryUrl;
    private static boolean skipImageProduction;
    private static String imageUrlLogPath;
    /**
     * Minute-precision tag in yyyyMMddHHmm form, fixed once per run. Every service built in one
     * run shares it, and two runs started in the same minute produce identical tags.
     */
    private static String imageTag;
    private static String isIntegrated;

    /**
     * 获取镜像地址
     *
     * @return
     */
    public static String getImageUrl() {
        // A missing config file gives an empty URL. References formatted from it then start with a
        // slash, e.g. "/svc:TAG".
        File file = new File(ConfigPath.DOCKER_CONFIG_PATH);
        if (!file.exists()) {
            return "";
        }
        return StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"), "");
    }

    /**
     * 编译镜像
     */
    public static void makingImages() {
        // A null id list accepts every eligible server. This overload also stops at the first
        // server that fails.
        makingImages(null);
    }

    public static Map<String, String> makingImages(List<String> serverIds) {
        // Without a reporter, continueOnItemFailure is false, so the first failing server ends the
        // whole run by rethrowing.
        return makingImages(serverIds, null, false);
    }

    public static Map<String, String> makingImages(List<String> serverIds, ImageCompileProgressReporter reporter) {
        // With a reporter, each failure goes to onItemFailed and the loop moves on to the next
        // server.
        return makingImages(serverIds, reporter, true);
    }

    private static Map<String, String> makingImages(List<String> serverIds, ImageCompileProgressReporter reporter,
                                                    boolean continueOnItemFailure) {
        // 检查是否为容器部署环境
        if (!isContainerDeploy()) {
            // Outside docker or k8s deployments nothing is loaded or built. A fresh empty map is
            // returned instead of dockerUrl.
            return new HashMap<>();
        }

        if (reporter != null) {
            reporter.onTaskMessage("开始加载镜像编译配置");
        }

        // 加载配置信息
        loadConfigurations();

        // Configuration is loaded by this point because prepareImageBuildEnvironment and
        // processServerWithPushModes both read configValues, isNormalDeploy and imageTag.
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        String imageUrl = getImageUrl();
        // A new log file is created for every run, and each successfully processed service appends
        // one line naming its project and artifact reference.
        String imageUrlLogPath = generateImageUrlLogPath();

        if (reporter != null) {
            reporter.onTaskMessage("开始准备镜像编译环境");
        }

        // 准备镜像构建环境
        prepareImageBuildEnvironment();

        // 记录日志,开始编译全部业务镜像
        LoggerUtil.writeBizLog(LogType.IMAGE, "----------即将编译全部业务镜像----------");

        // 遍历处理所有服务
        for (ServerInfo serverInfo : serverInfos) {
            // Servers rejected here get no reporter callbacks at all, neither started nor failed.
            if (!shouldProcessServer(serverInfo, serverIds)) {
                continue;
            }

            if (reporter != null) {
                reporter.onItemStarted(serverInfo);
            }
            // One server's exception either aborts the run, rethrown unchanged, or goes to the
            // reporter, depending on continueOnItemFailure. A failed server never gets a dockerUrl
            // entry, because the put happens only after processing completes.
            try {
                // 根据推送模式处理服务
                String artifactReference = processServerWithPushModes(serverInfo, imageUrl, imageTag, imageUrlLogPath);
                if (reporter != null) {
                    reporter.onItemSuccess(serverInfo, artifactReference);
                }
            } catch (Exception e) {
                if (!continueOnItemFailure) {
                    throw e;
                }
                if (reporter != null) {
                    reporter.onItemFailed(serverInfo, e);
                }
            }
        }
        // Plain image mode removes the images built in this run again, keeping only images whose
        // names match the base keywords in cleanImages.
        if (isNormalDeploy) {
            // 清理镜像
            cleanImages();
        }
        LoggerUtil.writeBizLog(LogType.IMAGE, "本次服务镜像已全部编译完毕");
        // Returns the shared static map: this run's entries plus, outside plain image mode, any
        // entries left from earlier runs.
        return dockerUrl;
    }

    /**
     * 生成镜像列表日志文件路径
     */
    private static String generateImageUrlLogPath() {
        // The file name carries a second-precision timestamp, dockerurl-<yyyy-MM-dd_HH:mm:ss>.log,
        // so runs started in different seconds write separate files.
        String logFileName = StrUtil.format(DOCKER_URL_LOG_FORMAT,DateUtil.format(new Date(), "yyyy-MM-dd_HH:mm:ss"));
        String logPath = ConfigPath.DOCKER_URL_PATH + logFileName;
        // touch creates the empty file, and any missing parent directories, so the appends in
        // processServerWithPushModes have a target.
        FileUtil.touch(logPath);
        return logPath;
    }

    /**
     * 准备镜像构建环境
     */
    public static void prepareImageBuildEnvironment() {
        // 准备构建环境
        if (!isNormalDeploy) {
            // Only plain image mode needs docker. Git, Artifactory and Nexus modes upload staged
            // files and skip every step below.
            return;
        }

        // 创建镜像目录
        FileUtil.mkdir(ConfigPath.DOCKER_IMAGE_PATH);
        // 清理镜像目录
        FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH);

        // 清除上次编译镜像的url记录
        dockerUrl.clear();
        // 清理旧镜像
        cleanImages();

        // The staging directory was emptied just above, which also removes the result directory
        // holding tar files from an earlier save-only run. Save-only mode never contacts the
        // registry, so login is skipped.
        if (!isSaveImageOnlyEnabled(configValues)) {
            loginRepository();
        }
        // 授予目录权限
        grantDirectoryAccess();
        // 格式转换
        convertFormat();
        // The test push is skipped in save-only mode too. The remaining order matters:
        // checkForImageUpdate may load new base images and rewrite Dockerfiles, checkDockerfile
        // then generates any Dockerfile still missing, and verifyImages reads those files, so it
        // must come last.
        if (!isSaveImageOnlyEnabled(configValues)) {
            // 检查镜像库连通性
            checkConnection();
        }
        // 检查镜像更新
        checkForImageUpdate();

        // 检查并创建docker基础镜像Dockerfile文件
        checkDockerfile();

        // 确认镜像是否存在
        verifyImages();
    }

    /**
     * 转化文件格式
     */
    private static void convertFormat() {
        // Normalizes text files under the Dockerfile directory through TextFileProcessor before
        // any of them is read or copied into a build directory.
        TextFileProcessor.processDirectory(new File(ConfigPath.DOCKER_FILE_PATH));
    }

    /**
     * 赋予目录权限
     */
    private static void grantDirectoryAccess() {
        // Applies 775 recursively to the Dockerfile tree before its files are copied into
        // per-project staging directories.
        UpFileUtil.addRChmod(ConfigPath.DOCKER_FILE_PATH, "775");
    }

    // 用于判断是否需要处理当前服务
    private static boolean shouldProcessServer(ServerInfo serverInfo, List<String> serverIds) {
        // Accepts servers whose servertype is E10_MICRO plus the single server named e10-front;
        // all others are never built. For example, serverIds ["7"] keeps only an accepted server
        // with id "7", while null or empty keeps every accepted one.
        String servertype = serverInfo.getServertype();
        String serverName = serverInfo.getServerName();
        if (!("E10_MICRO".equals(servertype) || "e10-front".equals(serverName))) {
            return false;
        }
        String serverId = serverInfo.getId();

        return ObjectUtils.isEmpty(serverIds) || serverIds.contains(serverId);
    }


    /**
     * 服务的推送地址处理
     *
     * @param serverInfo
     * @param imageUrl
     * @param imageTag
     * @param imageUrlLogPath
     */
    private static String processServerWithPushModes(ServerInfo serverInfo, String imageUrl, String imageTag, String imageUrlLogPath) {

        String serverName = serverInfo.getServerName();
        String projectName = getProjectName(serverInfo);
        String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
        // Default reference imageUrl/prefix+project:tag; imageUrl reg, prefix app- and project svc
        // give reg/app-svc:TAG. It is formed before the empty-name check. In git, Artifactory,
        // Nexus and second-dev modes it is recorded unchanged even though no image is built.
        String artifactReference = StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + projectName, imageTag);

        // 开始处理服务，记录服务开始处理日志
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始处理服务: " + serverName);

        // 检查项目名称是否为空，若为空则抛出异常
        if (StrUtil.isEmpty(projectName)) {
            throw new RuntimeException(serverName + "服务获取包名异常");
        }

        // 处理特殊服务（如weaver-serverless, ecode-ide）
        if (isSpecialServer(serverName)) {
            // Special servers are chosen by server name and bypass every push mode, including
            // save-only; their builders always run docker push.
            artifactReference = processSpecialServer(serverName, installPath, imageTag, imageUrl, projectName);
        } else {

            // SecondDev CICD 模块处理
            // 检查是否为二开服务且需要进行CICD处理
            if ("weaver-secondev-service".equals(projectName)
                    && "1".equals(configValues.get("enableSecondDevCICD"))) {
                // 处理二开服务的CICD流程
                handleSecondDevCICD(serverName, projectName, installPath);
                // CICD流程不需要处理后续流程
                // 格式化项目名称和镜像引用并追加到日志文件中
                String format = StrUtil.format("{} {}{}", projectName, artifactReference, "\n");
                // This branch records the log line and map entry itself because it returns before
                // the shared recording below.
                FileUtil.appendString(format, imageUrlLogPath, StandardCharsets.UTF_8);

                // 将服务名称和镜像引用存入dockerUrl集合
                dockerUrl.put(serverName, artifactReference);
                return artifactReference;
            }
            // 处理Git推送模式
            if ("1".equals(configValues.get("pushToGit"))) {
                // Mode precedence: pushToGit beats enableArtifactory, which beats enableNexus.
                // Only when all three are off is an image built, which is exactly the condition
                // isNormalDeploy captures.
                handleGitPushMode(serverName, projectName, installPath);
            }
            // 处理Artifactory推送模式
            else if ("1".equals(configValues.get("enableArtifactory"))) {
                handleArtifactoryPushMode(serverName, projectName, installPath);
            } else if ("1".equals(configValues.get("enableNexus"))) {
                handleNexusPushMode(serverName, projectName, installPath);
            }
            // 处理普通镜像模式
            else {
                // Only this branch replaces the reference: with the pushed image name, or with the
                // local tar path in save-only mode.
                artifactReference = handleNormalImageMode(serverName, projectName, installPath, imageUrl, imageTag);
            }
        }

        // 格式化项目名称和镜像引用并追加到日志文件中
        String format = StrUtil.format("{} {}{}", projectName, artifactReference, "\n");
        // Each appended line is the project name, a space, the reference and a newline, e.g. "svc
        // reg/app-svc:TAG".
        FileUtil.appendString(format, imageUrlLogPath, StandardCharsets.UTF_8);

        // 将服务名称和镜像引用存入dockerUrl集合
        dockerUrl.put(serverName, artifactReference);
        return artifactReference;
    }

    /**
     * 处理普通镜像模式
     */
    private static String handleNormalImageMode(String serverName, String projectName, String installPath, String imageUrl, String imageTag) {
        // 记录日志，开始处理普通镜像模式下的服务
        LoggerUtil.writeBizLog(LogType.IMAGE, "普通镜像模式 - 处理服务: " + serverName);
        // Read once so the build step and both follow-up steps below agree on whether this is
        // save-only mode.
        boolean saveImageOnly = isSaveImageOnlyEnabled(configValues);

        // 创建镜像目录
        FileUtil.mkdir(ConfigPath.DOCKER_IMAGE_PATH + projectName);

        // 压缩服务文件
        compressServer(projectName, installPath, true);

        // 构建并推送镜像
        String artifactReference = buildAndPushOrSaveImage(projectName, imageUrl, imageTag, IMAGE_PREFIX, saveImageOnly);
        // Removes the local tagged image after push or save. In save-only mode the tar was already
        // written to the separate result directory, so the clean of the project directory below
        // does not touch it. A failed removal only makes delImage return false.
        String imageName = StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + projectName, imageTag);
        delImage(imageName);

        // 清理镜像目录
        FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH + projectName);

        // 若配置了推送Dockerfile，则更新Dockerfile
        if (!saveImageOnly && "1".equals(configValues.get("pushDockerfile"))) {
            // validateSaveImageOnlyConfig already rejects these flags together with save-only at
            // load time; the checks here apply the same rule at the point of use.
            updateDockerfile(imageUrl, projectName, imageTag, IMAGE_PREFIX, configValues.get("branch"));
        }
        //更新deployment.yaml文件中的镜像地址
        if (!saveImageOnly && "1".equals(configValues.get("enableAutoDeploy"))) {
            // Rewrites only this project's image tag in the configured values file.
            changeDeployImage(projectName, imageTag);
        }
        return artifactReference;
    }

    /**
     * 修改k8s部署文件
     *
     * @param projectName
     */
    private static void changeDeployImage(String projectName, String imageTag) {
        // The server fails when valuesYamlPath is unset or names a file that does not exist.
        if (StrUtil.isEmpty(configValues.get("valuesYamlPath")) || !FileUtil.exist(configValues.get("valuesYamlPath"))) {
            throw new RuntimeException("k8s部署文件未找到");
        }

        // The leading slash and trailing colon keep project svc from matching an image line for
        // other-svc, because "/svc:" does not occur in "reg/other-svc:TAG".
        String hitPoint = "/" + configValues.get("imagePrefix") + projectName + ":";
        List<String> updatedLines = FileUtil.readUtf8Lines(configValues.get("valuesYamlPath"))
                .stream()
                .map(line -> {
                    if (line.contains("image:") && line.contains(hitPoint)) {
                        // Example: "  image: reg/p-svc:old" splits into "  image", " reg/p-svc"
                        // and "old". The last part, "old", is replaced by the new tag.
                        String[] split = line.split(":");
                        // replace swaps every occurrence of the old tag text in that line, not
                        // only the last segment. The file is written back even when no line
                        // matched.
                        return line.replace(split[split.length - 1].trim(), imageTag);
                    }
                    return line;
                })
                .collect(Collectors.toList());
        FileUtil.writeUtf8Lines(updatedLines, configValues.get("valuesYamlPath"));
    }

    /**
     * 处理Nexus推送模式
     *
     * @param serverName  服务名称
     * @param projectName 项目名称
     * @param installPath 安装路径
     */
    private static void handleNexusPushMode(String serverName, String projectName, String installPath) {
        // 记录日志，开始处理Nexus推送模式下的服务
        LoggerUtil.writeBizLog(LogType.IMAGE, "Nexus推送模式 - 处理服务: " + serverName);

        // 压缩服务文件
        compressServer(projectName, installPath, false);
        //推送到nexus
        pushNexus(projectName);
    }

    /**
     * Uploads only the first file returned by the recursive listing of the project's staging
     * directory. The whole connect-and-put sequence is retried.
     */
    private static void pushNexus(String projectName) {
        // 从配置中获取Nexus相关信息
        String nexusUrl = configValues.get("nexusUrl");
        String username = configValues.get("nexusUsername");
        String password = configValues.get("nexusPassword");
        String repository = configValues.get("nexusRepository");
        String pathPrefix = configValues.get("nexusPathPrefix");

        // 参数校验
        if (StrUtil.hasBlank(nexusUrl, username, password, repository)) {
            throw new RuntimeException("Nexus配置信息不完整，请检查配置");
        }

        // 定位制品文件
        List<File> files = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);
        // An empty staging directory fails the server before any connection attempt.
        File warFile = files.isEmpty() ? null : files.get(0);
        if (warFile == null) {
            throw new RuntimeException("未找到要上传的制品文件");
        }

        // 重试机制
        int maxRetries = 3;
        // Worked schedule: attempt 1 fails, then 2000 ms sleep; attempt 2 fails, then 4000 ms
        // sleep; attempt 3 fails and is rethrown. That is at most three attempts and six seconds
        // of waiting.
        int retryCount = 0;

        while (true) {
            try {
                // 配置Nexus仓库连接
                Wagon wagon = new HttpWagon();
                // A new HttpWagon is created on every attempt, so a connection that failed is
                // never reused; the timeout is 120000 ms.
                wagon.setTimeout(120000); // 2分钟超时

                // 构建Repository URL
                String baseUrl = nexusUrl.endsWith("/") ? nexusUrl.substring(0, nexusUrl.length() - 1) : nexusUrl;
                // One trailing slash is trimmed before /repository/<name> is appended, so base
                // URLs with or without it give the same repository URL.
                Repository nexusRepo = new Repository("nexus", baseUrl + "/repository/" + repository);

                // 设置认证信息
                AuthenticationInfo auth = new AuthenticationInfo();
                auth.setUserName(username);
                auth.setPassword(password);
                // Authentication or connection failures are thrown here and count as a failed
                // attempt.
                wagon.connect(nexusRepo, auth);

                try {
                    // 上传文件，目标路径为 前缀/项目名/文件名
                    String targetPath = String.format("%s/%s/%s", pathPrefix, projectName, warFile.getName());
                    // The target path is prefix/project/fileName; an empty nexusPathPrefix makes
                    // it start with a slash.
                    wagon.put(warFile, targetPath);
                    LoggerUtil.writeInfoLog("Successfully uploaded file to Nexus: {}/repository/{}/{}", baseUrl, repository, targetPath);
                } finally {
                    try {
                        // Disconnect errors are only logged, so they never turn a completed upload
                        // into a retry.
                        wagon.disconnect();
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Error disconnecting from Nexus");
                    }
                }

                return; // 成功返回

            } catch (Exception e) {
                retryCount++;
                if (retryCount >= maxRetries) {
                    LoggerUtil.writeErrorLog(e, "Failed to upload file to Nexus after {} attempts", maxRetries);
                    // Only the last failure's message goes into the thrown exception; the full
                    // exception is in the error log just above.
                    throw new RuntimeException("上传文件到Nexus失败: " + e.getMessage());
                }
                LoggerUtil.writeInfoLog("Upload attempt {} failed, retrying...", retryCount);
                try {
                    Thread.sleep(2000L * retryCount); // 按重试次数线性递增等待
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before aborting so code further up can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("上传过程被中断");
                }
            }
        }
    }

    /**
     * 处理Artifactory推送模式
     */
    private static void handleArtifactoryPushMode(String serverName, String projectName, String installPath) {
        // 记录日志，开始处理Artifactory推送模式下的服务
        LoggerUtil.writeBizLog(LogType.IMAGE, "Artifactory推送模式 - 处理服务: " + serverName);

        // 压缩服务文件
        compressServer(projectName, installPath, false);
        //推送到artifactory
        pushArtifactory(projectName);
    }

    /**
     * artifactory 上传
     *
     * @param projectName
     */
    private static void pushArtifactory(String projectName) {
        // try-with-resources closes the client after all uploads. Any exception inside the block,
        // including an upload failure already wrapped below, is caught by the outer handler and
        // wrapped again with the client-creation message.
        try (Artifactory artifactory = ArtifactoryUtil.createArtifactory(
                configValues.get("artifactoryUserName"),
                configValues.get("artifactoryPassword"),
                configValues.get("artifactoryUrl"))) {
            if (artifactory == null) {
                throw new RuntimeException("artifactory creation failed");
            }
            List<File> fileList = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);
            //上传制品到仓库
            for (File file : fileList) {
                try {
                    // Each staged file goes to the configured repository under project/fileName.
                    // The first failing upload stops the loop, so later files are not sent.
                    ArtifactoryUtil.uploadFile(artifactory,
                            configValues.get("artifactoryRepoName"),
                            projectName + "/" + file.getName(),
                            file.getAbsolutePath());
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Failed to upload file to Artifactory");
                    throw new RuntimeException("artifactory上传失败", e);
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Failed to create Artifactory client");
            throw new RuntimeException("artifactory客户端创建失败", e);
        }
    }

    /**
     * 处理Git推送模式
     *
     * @param serverName  服务名称
     * @param projectName 项目名称
     * @param installPath 安装路径
     */
    private static void handleGitPushMode(String serverName, String projectName, String installPath) {
        // 记录日志，开始处理Git推送模式下的服务
        LoggerUtil.writeBizLog(LogType.IMAGE, "Git推送模式 - 处理服务: " + serverName);
        //初始化git
        gitInit(projectName);
        //压缩文件
        LoggerUtil.writeBizLog(LogType.IMAGE, "压缩服务文件: " + serverName);
        // gitInit runs first so the local clone under GIT_PUSH exists and is up to date. The
        // service files are then staged without a Dockerfile, since the third argument is false.
        compressServer(projectName, installPath, false);
        //推送到Git仓库
        LoggerUtil.writeBizLog(LogType.IMAGE, "推送到Git仓库: " + serverName);
        // pushGit commits and pushes whatever changed in the clone directory for this project.
        pushGit(projectName);
    }

    /**
     * 推送到Git仓库
     *
     * @param projectName 项目名称
     */
    private static void pushGit(String projectName) {
        if (StrUtil.isEmpty(configValues.get("gitAddress"))) {
            throw new RuntimeException("请配置 Git 地址后点击重试升级");
        }
        String addCmd = "git add .";
        // git add . stages new, changed and deleted files in the project's clone directory.
        CommandUtil.execSystemCommand(addCmd, ConfigPath.GIT_PUSH + projectName);
        boolean isPush = true;
        // A failing commit is taken to mean there was nothing to commit. The push is skipped and
        // the server still counts as processed.
        try {
            //提交到本地库
            String commitCmd = "git commit -m 'artifact commit'";
            CommandUtil.execSystemCommand(commitCmd, ConfigPath.GIT_PUSH + projectName);
        } catch (Exception e) {
            isPush = false;
            e.printStackTrace();
            LoggerUtil.writeInfoLog(projectName + "与仓库内容一致，不做推送处理");
        }
        if (isPush) {
            //推送到服务仓库
            String pushCmd = StrUtil.format("git push origin {}", configValues.get("branch"));
            // Pushes to the configured branch without force, so a diverged remote branch is not
            // overwritten.
            CommandUtil.execSystemCommand(pushCmd, ConfigPath.GIT_PUSH + projectName);
        }
    }

    /**
     * 初始化git
     *
     * @param projectName 项目名称
     */
    private static void gitInit(String projectName) {
        //创建git根目录
        FileUtil.mkdir(ConfigPath.GIT_PUSH + projectName);
        //判断本地仓库是否已初始化
        boolean isInit = new File(ConfigPath.GIT_PUSH + projectName + File.separator + ".git").exists();
        // Init and remote setup run only once per project directory; later runs reuse the existing
        // .git and its origin.
        if (!isInit) {
            //未初始化时，初始化本地仓库
            String initCmd = StrUtil.format("git init -b {}", configValues.get("branch"));
            // git init -b gives the initial branch the configured name, which is the branch
            // pushGit later pushes.
            CommandUtil.execSystemCommand(initCmd, ConfigPath.GIT_PUSH + projectName);
            //添加仓库
            String remoteCmd = StrUtil.format("git remote add origin {}/{}.git", configValues.get("gitAddress"), projectName);
            // The remote URL is <gitAddress>/<project>.git, e.g. <gitAddress>/svc.git for project
            // svc.
            CommandUtil.execSystemCommand(remoteCmd, ConfigPath.GIT_PUSH + projectName);
        }
        //判断远程仓库否是存在
        boolean exist = true;
        String lsRemoteCmd = StrUtil.format("git ls-remote --heads {}/{}.git {}", configValues.get("gitAddress"), projectName, configValues.get("branch"));
        try {
            // ls-remote prints one line per matching head. No output or a failing command both
            // mean the branch does not exist remotely, as on the first push of a new project, and
            // then no pull is attempted.
            List<String> strings = CommandUtil.execSystemCommand(lsRemoteCmd, ConfigPath.GIT_PUSH + projectName, true);
            if (CollectionUtil.isEmpty(strings)) {
                exist = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            exist = false;
        }
        if (exist) {
            //拉取远程仓库
            String pullCmd = StrUtil.format("git pull --force origin {} --depth=1", configValues.get("branch"));
            // A depth-1 pull of the branch tip brings the clone up to date before new files are
            // committed.
            CommandUtil.execSystemCommand(pullCmd, ConfigPath.GIT_PUSH + projectName);
        }
    }


    /**
     * 处理二开服务CICD流程
     *
     * @param serverName  服务名称
     * @param projectName 项目名称
     * @param installPath 安装路径
     */
    private static void handleSecondDevCICD(String serverName, String projectName, String installPath) {
        // Syncs the installed second-dev service into its source repository and pushes it.
        // Resources and jars are replaced from the install, except the entries listed in
        // ignore.url and jars kept under a leading underscore. JGit refuses to clone into a
        // non-empty directory, so the local path is removed before every clone.
        LoggerUtil.writeInfoLog("CICD", "正在处理二开服务 " + serverName);
        // Username and password may be empty; only the repository URL is required.
        String gitUrl = configValues.get("secondDevGitUrl");
        String branch = configValues.get("secondDevGitBranch");
        String username = configValues.get("gitUsername");
        String password = configValues.get("gitPassword");

        if (StrUtil.isEmpty(gitUrl)) {
            throw new RuntimeException("二开服务Git仓库地址未配置");
        }

        // Every target path below is inside a fresh clone at GIT_PUSH/<project>; every source path
        // is under the installed service's WEB-INF.
        Path localPath = Paths.get(ConfigPath.GIT_PUSH, projectName);
        Path ignoreFilePath = localPath.resolve("src/main/resources/ignore.url");
        Path classesSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/classes");
        Path classesTargetPath = localPath.resolve("src/main/resources");
        Path libSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/lib");
        Path libTargetPath = localPath.resolve("src/main/webapp/WEB-INF/lib");

        try {
            UsernamePasswordCredentialsProvider credentialsProvider =
                    new UsernamePasswordCredentialsProvider(username, password);

            // Clone repository
            FileUtil.del(localPath.toFile());
            // The Git handle is closed when this block ends, after both commit and push.
            try (Git git = cloneRepository(gitUrl, branch, localPath.toString(), credentialsProvider)) {
                // Read ignore list
                List<String> ignoreFiles = Files.exists(ignoreFilePath)
                        ? Files.readAllLines(ignoreFilePath, StandardCharsets.UTF_8)
                        : new ArrayList<>();
                // Entries in ignore.url are paths relative to src/main/resources with forward
                // slashes, such as config/app.yml, compared exactly.
                ignoreFiles.add("ignore.url"); // Always ignore itself

                // Clean and prepare target directories
                if (Files.exists(classesTargetPath)) {
                    // Deletes everything under the resources target except the root, the ignore
                    // file and listed paths. Reverse order puts children before parents
                    // (a/b/c.txt, then a/b, then a), so a directory's contents are removed before
                    // the directory itself.
                    try (Stream<Path> pathStream = Files.walk(classesTargetPath)) {
                        pathStream
                                .filter(path -> !path.equals(classesTargetPath))
                                .filter(path -> !path.equals(ignoreFilePath))
                                .filter(path -> {
                                    // Because matching is on the exact relative path, listing a
                                    // directory keeps that directory but not its children; each
                                    // kept file must be listed itself.
                                    String relativePath = classesTargetPath
                                            .relativize(path)
                                            .toString()
                                            .replace('\\', '/');
                                    return !ignoreFiles.contains(relativePath);
                                })
                                .sorted((p1, p2) -> -p1.compareTo(p2))
                                .forEach(path -> {
                                    try {
                                        // A directory that still holds a kept file cannot be
                                        // deleted. That IOException is only logged, so the kept
                                        // file and its parents survive.
                                        Files.deleteIfExists(path);
                                    } catch (IOException e) {
                                        LoggerUtil.writeErrorLog(e, "Failed to delete file: " + path);
                                    }
                                });
                    }
                }

                // Copy new files to target directories
                if (Files.exists(classesSourcePath)) {
                    LoggerUtil.writeInfoLog("Copying resources files from {} to {}", classesSourcePath, classesTargetPath);
                    // Installed classes overwrite the clone's files. Paths on the ignore list are
                    // not copied, so the repository's own versions stay.
                    copyFilesWithExclusions(classesSourcePath, classesTargetPath, ignoreFiles);
                }

                // Clean lib directory keeping only special prefixed jars
                List<String> ignoreJars = getIgnoreJars(libTargetPath);
                if (Files.exists(libTargetPath)) {
                    try (Stream<Path> pathStream = Files.walk(libTargetPath)) {
                        // Walks lib recursively but removes only .jar files; other files and
                        // subdirectories stay.
                        pathStream
                                .filter(Files::isRegularFile)
                                .filter(path -> {
                                    String fileName = path.getFileName().toString();
                                    return fileName.endsWith(".jar") &&
                                            !fileName.startsWith("_") &&
                                            !ignoreJars.contains(fileName);
                                })
                                .forEach(path -> {
                                    try {
                                        Files.deleteIfExists(path);
                                    } catch (IOException e) {
                                        // Unlike the resources cleanup, a failed jar deletion
                                        // aborts the whole sync.
                                        throw new RuntimeException("Failed to delete file: " + path, e);
                                    }
                                });
                    }
                }

                if (Files.exists(libSourcePath)) {
                    LoggerUtil.writeInfoLog("Copying jar files from {} to {}", libSourcePath, libTargetPath);
                    // Copies installed jars except those whose file name is in ignoreJars.
                    copyFilesWithExclusions(libSourcePath, libTargetPath, ignoreJars);
                }

                // Git operations
                commitChanges(git);
                // Push results are checked ref by ref in pushChanges; a rejection becomes a
                // GitPushException, which the handler below wraps again.
                pushChanges(git, branch, credentialsProvider);
            }
            LoggerUtil.writeInfoLog("CICD", serverName + " 二开服务CICD处理完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "二开服务CICD处理失败");
            // The rethrown exception keeps only the message; the original exception is in the
            // error log.
            throw new RuntimeException("二开服务CICD处理失败: " + e.getMessage());
        }
    }

    /**
     * Checks out the given branch into localDir, which the caller has just deleted. The caller
     * owns and closes the returned Git.
     */
    private static Git cloneRepository(String gitUrl, String branch, String localPath,
                                       UsernamePasswordCredentialsProvider credentialsProvider) throws Exception {
        File localDir = new File(localPath);
        return Git.cloneRepository()
                .setURI(gitUrl)
                .setBranch(branch)
                .setDirectory(localDir)
                .setCredentialsProvider(credentialsProvider)
                .call();
    }

    /**
     * Lists only the top level of lib. Names must start with an underscore and end with .jar, and
     * the underscore is dropped: _foo.jar gives foo.jar. A missing directory gives an empty list.
     */
    private static List<String> getIgnoreJars(Path libPath) throws IOException {
        if (!Files.exists(libPath)) {
            return new ArrayList<>();
        }
        try (Stream<Path> pathStream = Files.list(libPath)) {
            return pathStream
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .filter(name -> name.startsWith("_") && name.endsWith(".jar"))
                    .map(name -> name.substring(1)) // Remove leading underscore
                    .collect(Collectors.toList());
        }
    }

    /**
     * Mirrors sourcePath into targetPath, creating parent directories and overwriting existing
     * files. Nothing in the target is deleted here.
     */
    private static void copyFilesWithExclusions(Path sourcePath, Path targetPath, List<String> exclusions)
            throws IOException {
        if (!Files.exists(sourcePath)) {
            return;
        }

        // Ensure target directory exists
        Files.createDirectories(targetPath);

        try (Stream<Path> pathStream = Files.walk(sourcePath)) {
            pathStream
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        String relativePath = sourcePath
                                .relativize(path)
                                .toString()
                                .replace('\\', '/');
                        // Jars are excluded by bare file name anywhere in the tree, other files by
                        // exact relative path. For example, exclusions ["foo.jar", "conf/a.xml"]
                        // skip lib/x/foo.jar and conf/a.xml but not conf/b/a.xml.
                        if (relativePath.endsWith(".jar")) {
                            return !exclusions.contains(path.getFileName().toString());
                        } else {
                            return !exclusions.contains(relativePath);
                        }
                    })
                    .forEach(source -> {
                        try {
                            Path relativePath = sourcePath.relativize(source);
                            Path target = targetPath.resolve(relativePath);

                            // Ensure target parent directory exists
                            Files.createDirectories(target.getParent());

                            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            // The first copy failure ends the walk with an unchecked exception,
                            // leaving the target partly updated.
                            throw new RuntimeException("Failed to copy file: " + source, e);
                        }
                    });
        }
    }

    /**
     * JGit's add with setUpdate(true) stages modified and deleted tracked files but not new ones.
     * The plain add that follows stages new files, so together the two passes also record
     * deletions made by the cleanup.
     */
    private static void commitChanges(Git git) throws GitAPIException {
        // 1、将所有文件添加到暂存区
        git.add()
                .addFilepattern(".")
                .setUpdate(true).call();

        git.add()
                .addFilepattern(".")
                .call();
        // 2、提交
        String commitMessage = "Update from CICD process - " + DateUtil.now();
        // Name and email come from cicd.properties under CONFIG_PATH and fall back to fixed
        // defaults when empty. They are set as the committer, which JGit also uses as the author
        // when none is set.
        String author = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "author"), "dev");
        String email = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "email"), "dev@email.com");
        git.commit()
                .setCommitter(author, email)
                .setMessage(commitMessage)
                .call();
    }

    /**
     * The plain branch:branch refspec has no leading plus, so a non-fast-forward update is
     * rejected rather than forced.
     */
    private static void pushChanges(Git git, String branch, UsernamePasswordCredentialsProvider credentialsProvider) {
        try {
            // 3、推送到远程 Refspec 格式说明:
            // [+]<src>:<dst>
            // - src: 源分支(本地分支)
            // - dst: 目标分支(远程分支)
            // - + : 可选的强制推送标志
            // 例如:
            // - main:main -> 推送本地main分支到远程main分支,正常推送
            // - +main:main -> 强制推送本地main分支到远程main分支
            // - feature:main -> 推送本地feature分支到远程main分支
            PushCommand pushCommand = git.push();
            pushCommand
                    .setRemote("origin")
                    .setRefSpecs(new RefSpec(branch + ":" + branch))
                    .setCredentialsProvider(credentialsProvider);

            Iterable<PushResult> results = pushCommand.call();

            for (PushResult result : results) {
                for (RemoteRefUpdate remoteUpdate : result.getRemoteUpdates()) {
                    // OK and UP_TO_DATE are the only accepted outcomes. The first other status
                    // throws, with details assembled by buildErrorMessage.
                    if (remoteUpdate.getStatus() != RemoteRefUpdate.Status.OK
                            && remoteUpdate.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        throw new GitPushException(buildErrorMessage(remoteUpdate));
                    }
                }
            }
        } catch (GitAPIException e) {
            throw new GitPushException("Git API error: " + e.getMessage());
        }
    }

    /**
     * Message lines are the ref, the status, the remote message if present, then a hint chosen by
     * status; REJECTED_NONFASTFORWARD, for example, adds the pull-first hint.
     */
    private static String buildErrorMessage(RemoteRefUpdate remoteUpdate) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Push failed for ref: ").append(remoteUpdate.getRemoteName()).append("\n");
        errorMessage.append("Status: ").append(remoteUpdate.getStatus()).append("\n");

        if (remoteUpdate.getMessage() != null) {
            errorMessage.append("Message: ").append(remoteUpdate.getMessage()).append("\n");
        }

        switch (remoteUpdate.getStatus()) {
            case REJECTED_NONFASTFORWARD:
                errorMessage.append("Remote has newer changes. Please pull first.\n");
                break;
            case REJECTED_OTHER_REASON:
                errorMessage.append("Push rejected by remote. Check remote requirements.\n");
                break;
            default:
                errorMessage.append("Unexpected push result.\n");
        }

        return errorMessage.toString();
    }

    /**
     * Package names are lower-cased, and the package name build is mapped to weaver-e10-front, the
     * project name handleNormalServer packages as the front end.
     */
    private static String getProjectName(ServerInfo serverInfo) {
        String projectName = microServerManager.getPackageName(serverInfo.getServerName()).toLowerCase();
        if ("build".equals(projectName)) {
            projectName = "weaver-e10-front";
        }
        return projectName;
    }

    /**
     * Matched on server name, not project name, so the check works before any package lookup
     * matters.
     */
    private static boolean isSpecialServer(String serverName) {
        return "weaver-serverless".equals(serverName) || "ecode-ide".equals(serverName);
    }

    /**
     * Dispatches on server name. The default branch only formats a reference and builds nothing.
     */
    private static String processSpecialServer(String serverName, String installPath, String imageTag, String imageUrl, String projectName) {

        // 记录日志，说明正在编译哪个服务的镜像
        LoggerUtil.writeBizLog(LogType.IMAGE, "正在编译" + serverName + "镜像");
        // 根据不同的服务名称，处理不同的逻辑
        switch (serverName) {
            case "weaver-serverless":
                return loadAndBuildServerless(installPath, imageTag, imageUrl);
            case "ecode-ide":
                return loadAndBuildIde(installPath, imageTag, imageUrl);
            default:
                // 构建默认的镜像引用
                return StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + projectName, imageTag);
        }
    }

    /**
     * Builds and pushes or saves the same way as handleNormalImageMode, but writes the log line
     * and dockerUrl entry itself and never touches Dockerfiles or deployment files.
     */
    private static void buildAndPushNormalImage(String serverName, String projectName, String installPath, String imageUrl, String imageTag, String imageUrlLogPath) {

        boolean saveImageOnly = isSaveImageOnlyEnabled(configValues);
        // 记录日志，说明正在打包哪个服务的基础文件
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始打包" + serverName + "服务基础文件");
        // 创建镜像目录
        FileUtil.mkdir(ConfigPath.DOCKER_IMAGE_PATH + projectName);
        // 压缩服务文件
        compressServer(projectName, installPath, true);
        // 记录日志，说明正在编译哪个服务的镜像
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始编译" + serverName + "服务镜像");
        // 构建并推送镜像
        String artifactReference = buildAndPushOrSaveImage(projectName, imageUrl, imageTag, IMAGE_PREFIX, saveImageOnly);
        String imageName = StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + projectName, imageTag);
        delImage(imageName);
        FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH + projectName);
        // 记录日志，说明服务镜像编译完毕
        LoggerUtil.writeBizLog(LogType.IMAGE, serverName + "服务镜像编译完毕");
        // 格式化项目名称和镜像引用，并写入文件
        String format = StrUtil.format("{} {}{}", projectName, artifactReference, "\n");
        FileUtil.appendString(format, imageUrlLogPath, StandardCharsets.UTF_8);

        // 将服务名称和镜像引用保存到dockerUrl集合中
        dockerUrl.put(serverName, artifactReference);

    }

    /**
     * Needs img_ubuntu-amd64.tar and a Dockerfile in installPath; load, build and push all run
     * there and each fails fast through executeImageCommand. The repository name is fixed, not
     * taken from the project.
     */
    private static String loadAndBuildIde(String installPath, String imageTag, String imageUrl) {
        String artifactReference = StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + "weapp-ecode-ide", imageTag);
        // 加载镜像
        String loadCmd = "docker load -i img_ubuntu-amd64.tar";
        executeImageCommand("load", loadCmd, installPath);
        // 构建镜像
        String buildCmd = StrUtil.format("docker build -t {}/{}:{} .", imageUrl, IMAGE_PREFIX + "weapp-ecode-ide", imageTag);
        executeImageCommand("build", buildCmd, installPath);
        // 推送镜像
        String pushCmd = StrUtil.format("docker push {}", artifactReference);
        executeImageCommand("push", pushCmd, installPath);
        return artifactReference;
    }


    /**
     * 加载serverless 依赖镜像，进行编译
     *
     * @param installPath
     * @param imageTag
     * @param imageUrl
     */
    private static String loadAndBuildServerless(String installPath, String imageTag, String imageUrl) {
        //获取安装目录下的所有镜像
        List<File> fileList = FileUtil.loopFiles(installPath, pathname -> {
            // Recursive match on names ending in tar, so every such archive below installPath
            // becomes its own image.
            return pathname.getName().endsWith("tar");
        });
        if (CollectionUtil.isEmpty(fileList)) {
            throw new ImageCompileException("load failed: 未找到待加载的tar镜像文件", "installPath=" + installPath);
        }
        List<String> artifactReferences = new ArrayList<>();
        for (File file : fileList) {
            //加载镜像
            String loadCmd = StrUtil.format("docker load -i {}", file.getName());
            // Load and build run in the archive's own directory, which must also hold the
            // Dockerfile for docker build.
            String workDir = file.getParentFile().getPath();
            executeImageCommand("load", loadCmd, workDir);
            //拼接镜像名字
            String imageName = file.getParentFile().getName();
            // The name comes from the parent directory: Actuator plus java gives java-actuator,
            // Actuator alone gives node-actuator, anything else whisk-scheduler. A directory named
            // javaActuator gives java-actuator; matching is case-sensitive.
            imageName = imageName.contains("Actuator") ? (imageName.contains("java") ? "java-actuator" : "node-actuator") : "whisk-scheduler";
            String artifactReference = StrUtil.format("{}/{}:{}", imageUrl, IMAGE_PREFIX + imageName, imageTag);
            // 构建镜像
            String buildCmd = StrUtil.format("docker build -t {}/{}:{} .", imageUrl, IMAGE_PREFIX + imageName, imageTag);
            executeImageCommand("build", buildCmd, workDir);
            // 推送镜像
            String pushCmd = StrUtil.format("docker push {}", artifactReference);
            executeImageCommand("push", pushCmd, workDir);
            artifactReferences.add(artifactReference);
        }
        // All references joined with ", " form the single value logged and stored for this server.
        return StrUtil.join(", ", artifactReferences);
    }


    /**
     * 查看是否存在 e-monitor 自己打包生成的 Dockerfile
     * 不存在，看是否能通过 基础镜像来初始化生成
     * 能生成，读取基础镜像版本
     * 将版本替换进去
     * 拷贝Dockerfile文件
     */
    public static void checkDockerfile() {
        // Each listed line has the form repository:tag(createdAt), which is the shape filterImage
        // parses to pick the newest image.
        String baseCmd = "docker images --format \"{{.Repository}}:{{.Tag}}({{.CreatedAt}})\" ";
        // 查看服务端 Dockerfile 文件是否存在，
        File frontDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front" + File.separator + "Dockerfile");
        // An existing Dockerfile is never overwritten. Only a missing one is generated, from the
        // newest local image whose line contains the grep keyword.
        if (!frontDk.exists()) {
            String excCmd = baseCmd + "|grep tengine";
            String sign = filterImage(excCmd);
            if (StrUtil.isEmpty(sign)) {
                // With no matching base image, preparation stops, since the generated file would
                // have no FROM target.
                throw new RuntimeException("未发现 tengine 基础镜像，请手动加载镜像后再进行下一步操作");
            }
            FileUtil.touch(frontDk);
            String content =
                    "FROM [SIGN]\n" +
                            "COPY build.zip /opt/build.zip\n" +
                            "RUN unzip -q /opt/build.zip  -d /opt/weapp/release/ 1>/dev/null && rm -rf /opt/build.zip";
            // [SIGN] is the placeholder replaced by the chosen repository:tag.
            content = content.replace("[SIGN]", sign);
            FileUtil.writeString(content, frontDk, StandardCharsets.UTF_8);
        }

        File gatewayDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-jar" + File.separator + "Dockerfile");
        if (!gatewayDk.exists()) {
            String excCmd = baseCmd + "|grep jdk";
            String sign = filterImage(excCmd);
            if (StrUtil.isEmpty(sign)) {
                throw new RuntimeException("未发现 openjdk 基础镜像，请手动加载镜像后再进行下一步操作");
            }
            FileUtil.touch(gatewayDk);
            String content =
                    "FROM [SIGN]\n" +
                            "ENV JAVA_OPTS=\"--Xms1024m --Xmx1024m --server.port=8888 --spring.profiles.active=txproduction --env=txproduction\"" +
                            " JVM_NACOS=\"-Dspring.cloud.nacos.discovery.server-addr=10.12.107.105:8848 -Dspring.cloud.nacos.config.server-addr=10.12.107.105:8848 -Ddubbo.registry.address=nacos://10.12.107.105:8848\" LANG=\"en_US.utf8\"\n" +
                            "ADD weaver-gateway.jar /app.jar\n" +
                            "EXPOSE 8888\n" +
                            "ENTRYPOINT [\"/bin/sh\", \"-c\", \"java -jar $JVM_NACOS /app.jar $JAVA_OPTS\"]\n";
            content = content.replace("[SIGN]", sign);
            FileUtil.writeString(content, gatewayDk, StandardCharsets.UTF_8);
        }

        File microServerDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war" + File.separator + "Dockerfile");
        if (!microServerDk.exists()) {
            String excCmd = baseCmd + "|grep e-monitor-robot:";
            String sign = filterImage(excCmd);
            // Falls back to a second keyword when the first finds no image; only when both fail
            // does preparation stop.
            if (StrUtil.isEmpty(sign)) {
                excCmd = baseCmd + "|grep base_monitor:";
                sign = filterImage(excCmd);
            }
            if (StrUtil.isEmpty(sign)) {
                throw new RuntimeException("未发现运维平台基础代理镜像，请手动加载镜像后再进行下一步操作");
            }
            FileUtil.touch(microServerDk);
            String content =
                    "FROM [SIGN] as build\n" +
                            "ADD ROOT.war /usr/local/tomcat/\n" +
                            "RUN mkdir -p /usr/local/tomcat/webapps/ROOT && unzip -q /usr/local/tomcat/ROOT.war -d /usr/local/tomcat/webapps/ROOT\n" +
                            "\n" +
                            "FROM [SIGN]\n" +
                            "COPY --from=build /usr/local/tomcat/webapps/ROOT /usr/local/tomcat/webapps/ROOT";
            content = content.replace("[SIGN]", sign);
            FileUtil.writeString(content, microServerDk, StandardCharsets.UTF_8);
        }

        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        // The IM Dockerfile is only needed when a weaver-im server is registered; otherwise
        // checking ends here.
        if (CollectionUtils.isEmpty(serverInfos)) {
            return;
        }
        File imDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "Dockerfile");
        if (!imDk.exists()) {
            String excCmd = baseCmd + "|grep supervisord";
            String sign = filterImage(excCmd);
            if (StrUtil.isEmpty(sign)) {
                throw new RuntimeException("未发现 supervisord 基础镜像，请手动加载镜像后再进行下一步操作");
            }
            FileUtil.touch(imDk);
            String content =
                    "FROM [SIGN]\n" +
                            "WORKDIR /data/e10/weaver-im/\n" +
                            "ENV LANG=en_US.utf8 LD_LIBRARY_PATH=/data/e10/weaver-im/bin/oracle/centos/instantclient_19_15:/data/e10/weaver-im/bin/aci/linux:$LD_LIBRARY_PATH\n" +
                            "\n" +
                            "RUN ln -sf /usr/share/zoneinfo/Asia/Shanghai /etc/localtime && echo \"Asia/Shanghai\" > /etc/timezone && mkdir -p /data/e10/weaver-im/ && mkdir -p /data/e10/weaver-im/db/leveldb && mkdir /var/run/supervisor/\n" +
                            "\n" +
                            "ADD supervisord.conf /etc/supervisor/supervisord.conf\n" +
                            "ADD im.conf /etc/ld.so.conf.d/im.conf\n" +
                            "\n" +
                            "COPY weaver-im /data/e10/weaver-im\n" +
                            "\n" +
                            "EXPOSE 26301 21202 21601\n" +
                            "\n" +
                            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisor/supervisord.conf\"]";
            content = content.replace("[SIGN]", sign);
            FileUtil.writeString(content, imDk, StandardCharsets.UTF_8);
        }
    }

    /**
     * 根据基础镜像列表生成缺失的 Dockerfile
     *
     * @param list 基础镜像列表
     */
    public static void createDockerfile(List<String> list) {

        // Fallback base images. Each is replaced by the last list entry containing its keyword, so
        // a list with two e10-base-new entries ends up using the second one.
        String E10_BASE_NEW = "registry-alt.vendor.example/e10/e10-base-new:20240702_1050-squash";
        String E10_BASE_WAR = "registry.vendor.example/e10/e10-base-war:20240702_10-squash";
        // 从list中动态获取基础镜像版本号
        for (String str : list) {
            if (str.contains("e10-base-new")) {
                E10_BASE_NEW = str;
            }
            if (str.contains("e10-base-war")) {
                E10_BASE_WAR = str;
            }
        }
        // As in checkDockerfile, only missing files are written. The war template uses the war
        // base image, and the front, jar, IM and leveldb templates use the new one.
        File frontDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front" + File.separator + "Dockerfile");
        if (!frontDk.exists()) {
            FileUtil.touch(frontDk);
            String content =
                    "FROM [SIGN]\n" +
                            "RUN mkdir -p /opt/weaver/slb && mkdir -p /opt/weapp/release\n" +
                            "WORKDIR /opt/weaver/slb\n" +
                            "ENV APP_NAME=weaver-e10-front\n" +
                            "ADD --chown=998:996 slb.tar.gz /opt/weaver/slb\n" +
                            "ADD --chown=998:996  supervisord.conf /etc/supervisord.conf\n" +
                            "COPY --chown=998:996 build.zip  /opt/weapp/release\n" +
                            "ADD start.sh /opt/weaver/slb/start.sh\n" +
                            "RUN unzip -q /opt/weapp/release/build.zip -d /opt/weapp/release 1>/dev/null && rm -rf /opt/weapp/release/build.zip\n" +
                            "USER root\n" +
                            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";
            content = content.replace("[SIGN]", E10_BASE_NEW);
            FileUtil.writeString(content, frontDk, StandardCharsets.UTF_8);
        }

        File gatewayDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-jar" + File.separator + "Dockerfile");
        if (!gatewayDk.exists()) {
            FileUtil.touch(gatewayDk);
            String content =
                    "FROM [SIGN]\n" +
                            "ENV JVM_NACOS=\"-Dspring.cloud.nacos.discovery.server-addr=10.12.107.105:8848 -Dspring.cloud.nacos.config.server-addr=10.12.107.105:8848 -Ddubbo.registry.address=nacos://10.12.107.105:8848\"" +
                            "  PATH=\"/opt/jdk8/bin:${PATH}\"\n" +
                            "USER root\n" +
                            "WORKDIR /usr/local/tomcat\n" +
                            "ADD --chown=998:996 weaver-gateway.jar app.jar\n" +
                            "ADD --chown=998:996 jdk-8u201-linux-x64.tar.gz /opt\n" +
                            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
                            "ADD start.sh /usr/local/tomcat/start.sh\n" +
                            "EXPOSE 8888\n" +
                            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";
            content = content.replace("[SIGN]", E10_BASE_NEW);
            FileUtil.writeString(content, gatewayDk, StandardCharsets.UTF_8);
        }

        File microServerDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war" + File.separator + "Dockerfile");
        if (!microServerDk.exists()) {
            FileUtil.touch(microServerDk);
            String content =
                    "FROM [SIGN] as build\n" +
                            "ADD ROOT.war /usr/local/tomcat/\n" +
                            "RUN mkdir -p /usr/local/tomcat/webapps/ROOT && unzip -q /usr/local/tomcat/ROOT.war -d /usr/local/tomcat/webapps/ROOT\n" +
                            "\n" +
                            "FROM [SIGN]\n" +
                            "COPY --from=build /usr/local/tomcat/webapps/ROOT /usr/local/tomcat/webapps/ROOT";
            content = content.replace("[SIGN]", E10_BASE_WAR);
            FileUtil.writeString(content, microServerDk, StandardCharsets.UTF_8);
        }
        File imDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "Dockerfile");
        if (!imDk.exists()) {
            FileUtil.touch(imDk);
            String content =
                    "FROM [SIGN]\n" +
                            "WORKDIR  /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/\n" +
                            "ENV LANG=en_US.utf8 \n" +
                            "\n" +
                            "RUN  mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/ && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/db/leveldb && mkdir -p /var/run/supervisor/ &&  chown -R  998:996 /data/e-monitor\n" +
                            "\n" +
                            "\n" +
                            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
                            "ADD --chown=998:996 im.conf /etc/ld.so.conf.d/im.conf\n" +
                            "\n" +
                            "\n" +
                            "COPY --chown=998:996  weaver-im /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im\n" +
                            "ADD start.sh /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/start.sh\n" +
                            "EXPOSE 29090 35222 37070\n" +
                            "USER root\n" +
                            "\n" +
                            "CMD [\"/data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/start.sh\"]";
            content = content.replace("[SIGN]", E10_BASE_NEW);
            FileUtil.writeString(content, imDk, StandardCharsets.UTF_8);
        }
        File leveldbDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-leveldb" + File.separator + "Dockerfile");
        if (!leveldbDk.exists()) {
            FileUtil.touch(leveldbDk);
            String content =
                    "FROM [SIGN]\n" +
                            "WORKDIR  /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im\n" +
                            "ENV LANG=en_US.utf8\n" +
                            "\n" +
                            "RUN  mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im   && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im/db/leveldb  && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im/log && chown -R 998:996 /data/e-monitor\n" +
                            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
                            "\n" +
                            "COPY --chown=998:996 weaver-im-leveldb ./weaver-im-leveldb\n" +
                            "COPY --chown=998:996 config ./config\n" +
                            "USER root\n" +
                            "\n" +
                            "EXPOSE 30800 30810 30830 30840 30802 30812 30832 30842\n" +
                            "\n" +
                            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";
            content = content.replace("[SIGN]", E10_BASE_NEW);
            FileUtil.writeString(content, leveldbDk, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the repository:tag part of the line with the latest creation time, or an empty
     * string when the command prints nothing. For a line img:1(T), T is parsed and img:1 is kept
     * if it is strictly newer; a later line with an equal time does not replace it.
     */
    public static String filterImage(String cmd) {

        List<String> lines = CommandUtil.execSystemCommand(cmd, true);
        long maxTime = 0;
        String sign = "";
        for (String line : lines) {
            // Takes the text between the last opening parenthesis and the final character, so each
            // line must end with a closing parenthesis. A line in any other shape makes substring
            // or parse throw, failing the caller.
            String timeStr = line.substring(line.lastIndexOf("(") + 1, line.length() - 1);
            // The pattern expects docker's CreatedAt text: date, time, numeric offset and zone
            // name.
            DateTime dateTime = DateUtil.parse(timeStr, "yyyy-MM-dd HH:mm:ss Z z");
            long time = dateTime.getTime();
            if (time > maxTime) {
                maxTime = time;
                sign = line.substring(0, line.lastIndexOf("("));
            }
        }
        return sign;
    }

    /**
     * 登录仓库（支持 basic auth 与 AWS ECR）
     */
    public static void loginRepository() {
        String imageRepository = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository"), "");
        // Spring's Assert.hasText throws IllegalArgumentException with this message when the
        // setting is empty or blank.
        Assert.hasText(imageRepository, "镜像库链接未配置");

        // An empty type falls back to basic. Comparison ignores case, so ECR and ecr both select
        // ECR login, and any other value is rejected.
        String loginType = StrUtil.emptyToDefault(getDockerConfig(REGISTRY_LOGIN_TYPE_KEY), LOGIN_TYPE_BASIC);
        if (LOGIN_TYPE_BASIC.equalsIgnoreCase(loginType)) {
            loginBasicRepository(imageRepository);
            return;
        }
        if (LOGIN_TYPE_ECR.equalsIgnoreCase(loginType)) {
            loginEcrRepository();
            return;
        }
        throw new RuntimeException("不支持的镜像库登录方式：" + loginType);
    }

    /**
     * basic 登录
     *
     * @param imageRepository 镜像库地址
     */
    private static void loginBasicRepository(String imageRepository) {
        String user = getDockerConfig("user");
        String password = getDockerConfig("password");
        Assert.hasText(user, "镜像库账户未配置");
        Assert.hasText(password, "镜像库密码未配置");

        // Each argument goes through shellQuote, so spaces or shell metacharacters in the
        // repository, user or password stay literal.
        String cmd = StrUtil.format("docker login {} -u {} -p {}",
                shellQuote(imageRepository), shellQuote(user), shellQuote(password));
        try {
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            throw new RuntimeException("无法登陆镜像库，请检查账户密码是否正确", e);
        }
    }

    /**
     * ECR登录
     */
    private static void loginEcrRepository() {
        String registryLoginUrl = getDockerConfig(REGISTRY_LOGIN_URL_KEY);
        String ecrTokenImage = getDockerConfig(ECR_TOKEN_IMAGE_KEY);
        String ecrTokenScript = getDockerConfig(ECR_TOKEN_SCRIPT_KEY);
        String awsAccessKeyId = getDockerConfig(AWS_ACCESS_KEY_ID_KEY);
        String awsSecretAccessKey = getDockerConfig(AWS_SECRET_ACCESS_KEY);
        String awsRegionName = getDockerConfig(AWS_REGION_NAME_KEY);
        String awsAccountId = getDockerConfig(AWS_ACCOUNT_ID_KEY);

        Assert.hasText(registryLoginUrl, "ECR镜像库登录地址未配置");
        Assert.hasText(ecrTokenImage, "ECR token镜像未配置");
        Assert.hasText(ecrTokenScript, "ECR token脚本未配置");
        Assert.hasText(awsAccessKeyId, "AWS Access Key ID未配置");
        Assert.hasText(awsSecretAccessKey, "AWS Secret Access Key未配置");
        Assert.hasText(awsRegionName, "AWS Region未配置");
        Assert.hasText(awsAccountId, "AWS Account ID未配置");

        // --rm removes the token container once it has printed; every argument, secrets included,
        // is single-quoted.
        String tokenCmd = StrUtil.format(
                "docker run --rm {} {} --aws-access-key-id={} --aws-secret-access-key={} --region-name={} --aws-account-id={}",
                shellQuote(ecrTokenImage), shellQuote(ecrTokenScript),
                shellQuote(awsAccessKeyId), shellQuote(awsSecretAccessKey),
                shellQuote(awsRegionName), shellQuote(awsAccountId));
        // 由token镜像生成登录口令，再通过管道交给 docker login --password-stdin
        String loginCmd = StrUtil.format("{} | docker login --username AWS --password-stdin {}",
                tokenCmd, shellQuote(registryLoginUrl));
        try {
            CommandUtil.execSystemCommand(loginCmd);
        } catch (Exception e) {
            throw new RuntimeException("无法登陆ECR镜像库，请检查AWS凭证、region、accountId和镜像库地址是否正确", e);
        }
    }

    /**
     * 获取docker配置项
     *
     * @param key 配置键
     * @return 配置值
     */
    private static String getDockerConfig(String key) {
        // Never returns null: a missing or empty setting becomes an empty string, which the Assert
        // checks above then reject.
        return StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, key), "");
    }

    /**
     * 对shell参数做单引号转义
     *
     * @param value 原始值
     * @return shell安全参数
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and rewrites each embedded single quote as quote,
        // double-quoted quote, quote. For example a'b becomes 'a'"'"'b', and null becomes ''.
        return "'" + StrUtil.emptyToDefault(value, "").replace("'", "'\"'\"'") + "'";
    }

    /**
     * 获取docker根目录路径
     *
     * @return docker根目录 #/var/lib/docker
     */
    public static String ScanDockerRoot() {
        // Takes the first line that mentions the root directory and contains a slash. The value is
        // the text after the first colon, trimmed, and null is returned when no such line is
        // printed.
        String root = null;
        String cmd = "docker info | grep Root";
        List<String> resultLines = CommandUtil.execSystemCommand(cmd, true);
        for (String line : resultLines) {
            // 匹配 "Docker Root Dir: /var/lib/docker" 或包含 graphRoot 的行
            if ((line.contains("Docker Root Dir") || line.contains("graphRoot")) && line.contains("/")) {
                String[] split = line.trim().split(":");
                root = split[1].trim();
                break;
            }
        }
        return root;
    }

    /**
     * 判断容器部署的镜像是不是em发布的
     *
     * @return
     */
    public static boolean isContainerEm() {
        String robotPath = ConfigPath.EMONITOR_ROOT_PATH + "e-monitor-robot";
        String mysqlPath = ConfigPath.EMONITOR_ROOT_PATH + "weaver_mysql.tar";
        // True only when neither the robot directory nor the mysql tar exists under the root path.
        return !new File(robotPath).exists() && !new File(mysqlPath).exists();
    }

    /**
     * 是否是容器部署
     *
     * @return
     */
    public static boolean isContainerDeploy() {
        // containerType comes from the upgrade settings. docker or k8s in any letter case count as
        // container deployment; empty or missing means no container.
        String containerType = StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType"), "no-container");
        if (StrUtil.equalsAnyIgnoreCase(containerType, "docker", "k8s")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是容器部署且为外部镜像
     *
     * @return
     */
    public static boolean isContainerOut() {
        //是否是容器部署
        if (!isContainerDeploy()) {
            return false;
        }
        //容器部署的镜像是否为em镜像
        return !isContainerEm();
    }

    /**
     * 打包并推送服务镜像
     *
     * @param projectName 项目名称
     * @param imageUrl    镜像地址
     * @param imageTag    镜像标签
     * @param imagePrefix 镜像前缀
     */
    public static void buildAndPushImage(String projectName, String imageUrl, String imageTag, String imagePrefix) {
        // Always pushes; this entry point never takes the save-only path.
        buildAndPushOrSaveImage(projectName, imageUrl, imageTag, imagePrefix, false);
    }

    /**
     * 按照部署方式构建镜像，必要时推送至镜像仓库或保存为本地压缩包
     *
     * @param projectName   项目名称
     * @param imageUrl      镜像地址
     * @param imageTag      镜像标签
     * @param imagePrefix   镜像前缀
     * @param saveImageOnly 是否只保存本地镜像
     * @return 不推送时返回本地tar路径，推送时返回镜像地址
     */
    public static String buildAndPushOrSaveImage(String projectName, String imageUrl, String imageTag,
                                                 String imagePrefix, boolean saveImageOnly) {
        //例:docker build -t mytomcat . (最后的点表示Dockerfile所在的路径)
        String dockerBuildCmd = StrUtil.format("docker build -t {}/{}:{} .", imageUrl, imagePrefix + projectName, imageTag);
        LoggerUtil.writeInfoLog("docker build command：" + dockerBuildCmd);
        // The build context is the project's staging directory, where compressServer put the
        // Dockerfile and the packaged service.
        String workDir = ConfigPath.DOCKER_IMAGE_PATH + projectName;
        executeImageCommand("build", dockerBuildCmd, workDir);
        String imageName = StrUtil.format("{}/{}:{}", imageUrl, imagePrefix + projectName, imageTag);
        if (saveImageOnly) {
            // Save-only mode returns the tar path instead of the image name, and the image is
            // never pushed.
            return saveImageToLocal(imageName, imagePrefix + projectName, imageTag, workDir);
        }
        String dockerPushCmd = StrUtil.format("docker push {}/{}:{}", imageUrl, imagePrefix + projectName, imageTag);
        LoggerUtil.writeInfoLog("docker push command：" + dockerPushCmd);
        executeImageCommand("push", dockerPushCmd, workDir);
        return imageName;
    }

    /**
     * 将本地镜像导出为tar压缩包，不再推送镜像仓库
     *
     * @param imageName    镜像名称
     * @param artifactName 制品名称
     * @param imageTag     镜像标签
     * @param workDir      制品工作目录
     * @return 本地tar文件绝对路径
     */
    public static String saveImageToLocal(String imageName, String artifactName, String imageTag, String workDir) {
        String resultDir = ConfigPath.DOCKER_IMAGE_PATH + LOCAL_IMAGE_RESULT_DIR;
        FileUtil.mkdir(resultDir);
        String tarPath = getLocalImageTarPath(artifactName, imageTag);
        // Any earlier tar with the same name is removed first, so docker save writes a fresh file.
        FileUtil.del(tarPath);
        String dockerSaveCmd = StrUtil.format("docker save -o {} {}", tarPath, imageName);
        LoggerUtil.writeInfoLog("docker save command：" + dockerSaveCmd);
        executeImageCommand("save", dockerSaveCmd, workDir);
        LoggerUtil.writeBizLog(LogType.IMAGE, "镜像已导出至本地: " + tarPath);
        return tarPath;
    }

    /**
     * 执行镜像构建、推送或保存命令，失败时立即抛出异常
     *
     * @param stage      执行阶段：build/save/push
     * @param command    执行命令
     * @param workingDir 命令工作目录，为空时在默认目录执行
     */
    private static void executeImageCommand(String stage, String command, String workingDir) {
        CommandUtil.CommandExecutionResult commandResult;
        try {
            // A blank working directory runs the command in the default directory.
            commandResult = StrUtil.isBlank(workingDir)
                    ? CommandUtil.execSystemCommandWithResult(command)
                    : CommandUtil.execSystemCommandWithResult(command, workingDir);
        } catch (Exception e) {
            // Failures to run the command at all, as opposed to non-zero exits, are wrapped with
            // the command and full stack trace in the detail text.
            throw new ImageCompileException(stage + " failed: "
                    + StrUtil.emptyToDefault(e.getMessage(), "命令执行异常"),
                    buildThrowableDetail(command, e), e);
        }
        // A non-success result becomes an exception whose message prefers the last non-blank
        // output line.
        if (!commandResult.isSuccess()) {
            throw buildImageCompileException(stage, command, commandResult);
        }
    }

    /**
     * 构造镜像构建/推送失败异常，优先抽取命令输出中的错误摘要
     *
     * @param stage         执行阶段：build/save/push
     * @param command       执行命令
     * @param commandResult 命令执行结果
     * @return 镜像编译异常
     */
    private static ImageCompileException buildImageCompileException(String stage, String command,
                                                                    CommandUtil.CommandExecutionResult commandResult) {
        String outputSummary = extractOutputSummary(commandResult.getOutputLines());
        // For example, stage push with a last output line of denied gives "push failed: denied";
        // with no output and exit code 1 it gives "push failed: exit=1".
        String message = StrUtil.isNotBlank(outputSummary)
                ? stage + " failed: " + outputSummary
                : stage + " failed: exit=" + commandResult.getExitCode();
        StringBuilder detailBuilder = new StringBuilder();
        detailBuilder.append("command: ").append(command).append("\n");
        detailBuilder.append("exitCode: ").append(commandResult.getExitCode()).append("\n");
        if (StrUtil.isNotBlank(commandResult.getOutputTail())) {
            detailBuilder.append("output:").append("\n");
            detailBuilder.append(commandResult.getOutputTail());
        }
        return new ImageCompileException(message, detailBuilder.toString());
    }

    /**
     * 从命令输出中抽取最后一段非空错误摘要
     *
     * @param outputLines 命令输出行
     * @return 错误摘要
     */
    private static String extractOutputSummary(List<String> outputLines) {
        // Scans from the end and returns the first trimmed non-blank line: ["step 1", "error: x",
        // "  "] gives "error: x". Null or empty input gives an empty string.
        if (CollectionUtil.isEmpty(outputLines)) {
            return "";
        }
        for (int i = outputLines.size() - 1; i >= 0; i--) {
            String line = StrUtil.trim(outputLines.get(i));
            if (StrUtil.isNotBlank(line)) {
                return line;
            }
        }
        return "";
    }

    /**
     * 构造非命令退出码异常的详细堆栈日志
     *
     * @param command 执行命令
     * @param e       异常
     * @return 异常详细信息
     */
    private static String buildThrowableDetail(String command, Exception e) {
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            pw.println("command: " + command);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception ex) {
            // Fallback text used only if writing the stack trace itself fails.
            return "command: " + command + "\n" + StrUtil.emptyToDefault(e.getMessage(), "命令执行异常");
        }
    }

    /**
     * 获取本地镜像tar压缩包的绝对路径
     *
     * @param artifactName 制品名称
     * @param imageTag     镜像标签
     * @return 本地tar文件绝对路径
     */
    public static String getLocalImageTarPath(String artifactName, String imageTag) {
        String resultDir = ConfigPath.DOCKER_IMAGE_PATH + LOCAL_IMAGE_RESULT_DIR;
        // Slashes become underscores so a prefixed name stays one file name: artifactName x/app
        // with tag t1 gives <result dir>/x_app-t1.tar.
        String tarFileName = artifactName.replace("/", "_") + "-" + imageTag + ".tar";
        return resultDir + File.separator + tarFileName;
    }

    /**
     * 压缩服务
     *
     * @param projectName
     */
    public static void compressServer(String projectName, String installPath, boolean isNormalDeploy) {
        // Dispatches on project name: any name containing gateway goes to handleGateway, exactly
        // weaver-im to handleIm, and everything else to handleNormalServer. The third argument
        // decides whether a Dockerfile is copied into the staging directory.
        if (projectName.contains("gateway")) {
            handleGateway(projectName, installPath, isNormalDeploy);
        } else if ("weaver-im".equals(projectName)) {
            handleIm(projectName, installPath, isNormalDeploy);
        } else {
            handleNormalServer(projectName, installPath, isNormalDeploy);
        }
    }

    /**
     * 处理网关服务
     *
     * @param projectName 项目名称
     * @param installPath 安装路径
     * @param isNormalDeploy   是否普通镜像模式
     */
    private static void handleGateway(String projectName, String installPath, boolean isNormalDeploy) {
        // The jar must sit directly in installPath, named <project>.jar.
        String sourcePath = installPath + File.separator + projectName + ".jar";

        // 检查网关服务包是否存在
        if (!FileUtil.exist(sourcePath)) {
            throw new RuntimeException(projectName + ".jar包不存在");
        }

        // 针对普通镜像模式，创建相应的目录并复制Dockerfile文件
        if (isNormalDeploy) {
            // 检查网关服务 Dockerfile 文件是否存在
            String dockerFile = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-jar" + File.separator + "Dockerfile";
            if (!FileUtil.exist(dockerFile)) {
                throw new RuntimeException("网关服务 Dockerfile 文件不存在：" + dockerFile);
            }

            // 复制 Dockerfile 文件到目标目录
            FileUtil.copyContent(new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-jar"),
                    new File(ConfigPath.DOCKER_IMAGE_PATH + projectName), true);
            // 读取目标目录中的 Dockerfile 文件内容
            String utf8String = FileUtil.readUtf8String(ConfigPath.DOCKER_IMAGE_PATH + projectName + File.separator + "Dockerfile");
            // 替换文件内容中的关键字
            String replace = utf8String.replace("weaver-gateway", projectName);
            // 写入替换后的内容到新的 Dockerfile 文件
            FileUtil.writeString(replace, new File(ConfigPath.DOCKER_IMAGE_PATH + projectName + File.separator + "Dockerfile"), StandardCharsets.UTF_8);
            // 授予目录权限
            UpFileUtil.addRChmod(ConfigPath.DOCKER_IMAGE_PATH + projectName, "775");
        }

        // 将JAR包复制到目标目录
        String targetPath = ConfigPath.DOCKER_IMAGE_PATH + projectName + File.separator + projectName + ".jar";
        // The jar is copied after the Dockerfile, whose weaver-gateway text was replaced by the
        // project name. An ADD of weaver-gateway.jar in the template therefore refers to this
        // file.
        FileUtil.copyFile(sourcePath, targetPath);

    }

    /**
     * 处理IM服务
     *
     * @param projectName 项目名称
     * @param installPath 安装路径
     * @param isNormalDeploy   是否普通镜像模式
     */
    private static void handleIm(String projectName, String installPath, boolean isNormalDeploy) {
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始处理IM服务镜像构建 - 项目名称: " + projectName);

        // 检查IM服务基础文件是否存在
        if (!FileUtil.exist(installPath)) {
            String errorMsg = String.format("IM服务基础文件不存在，安装路径: %s", installPath);
            LoggerUtil.writeBizLog(LogType.IMAGE, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        LoggerUtil.writeBizLog(LogType.IMAGE, "IM服务基础文件检查通过，路径: " + installPath);

        // 准备Docker构建环境
        if (isNormalDeploy) {
            String dockerFile = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "Dockerfile";
            LoggerUtil.writeBizLog(LogType.IMAGE, "检查IM服务Dockerfile文件: " + dockerFile);

            if (!FileUtil.exist(dockerFile)) {
                String errorMsg = "IM服务 Dockerfile 文件不存在：" + dockerFile;
                LoggerUtil.writeBizLog(LogType.IMAGE, errorMsg);
                throw new RuntimeException(errorMsg);
            }

            // 复制 Dockerfile 到目标目录
            LoggerUtil.writeBizLog(LogType.IMAGE, "开始复制Dockerfile到目标目录");
            // Copies the whole Dockerfile-im directory, including the im.conf and supervisord.conf
            // that verifyImages makes sure exist.
            FileUtil.copyContent(new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im"),
                    new File(ConfigPath.DOCKER_IMAGE_PATH + projectName), true);
            UpFileUtil.addRChmod(ConfigPath.DOCKER_IMAGE_PATH + projectName, "775");
            LoggerUtil.writeBizLog(LogType.IMAGE, "Dockerfile复制完成");
        }

        // 复制IM服务基础文件
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始复制IM服务文件到构建目录");
        // The sed commands below use paths under ./weaver-im, so they rely on this copy placing
        // the install there inside the staging directory.
        CommandUtil.systemFastCopy(installPath, ConfigPath.DOCKER_IMAGE_PATH + projectName + File.separator);
        LoggerUtil.writeBizLog(LogType.IMAGE, "IM服务文件复制完成");

        // 检查基线版本并处理配置
        String versionEcNow = ServiceUtil.getE10Version();
        LoggerUtil.writeBizLog(LogType.IMAGE, "当前基线版本: " + (StrUtil.isEmpty(versionEcNow) ? "未获取到" : versionEcNow));

        // For versions from 10.0.2501.01 on, the supervisor files shipped in the install are
        // copied over the template ones. An empty version or a failed copy leaves the template
        // files in place.
        if (StrUtil.isNotEmpty(versionEcNow) && isVersionGreaterThanOrEqual(versionEcNow, "10.0.2501.01")) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "基线版本大于等于10.0.2501.01，开始处理supervisor配置");
            String confPath = ConfigPath.DOCKER_IMAGE_PATH + projectName + File.separator +
                    "weaver-im" + File.separator + "bin" + File.separator + "supervisor";
            try {
                FileUtil.copyContent(new File(confPath), new File(ConfigPath.DOCKER_IMAGE_PATH + projectName), true);
                LoggerUtil.writeBizLog(LogType.IMAGE, "supervisor配置复制完成");
            } catch (Exception e) {
                LoggerUtil.writeBizLog(LogType.IMAGE, "supervisor配置复制失败: " + e.getMessage());
                // 不抛出异常，让后续处理继续进行
            }
        }

        // 获取本地IP地址
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始获取本地IP地址");
        MonitorAgentService server = new MonitorAgentService();
        MonitorInfo masterInfo = server.getMasterInfo();
        String ip = masterInfo.getIp();

        // Without an IP, none of the host or path rewrites below run, and the build continues with
        // the files as copied.
        if (StrUtil.isEmpty(ip)) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "警告: 无法获取本地IP地址，这可能会影响后续配置");
            return;
        }
        LoggerUtil.writeBizLog(LogType.IMAGE, "成功获取本地IP地址: " + ip);

        // 替换配置文件内容
        LoggerUtil.writeBizLog(LogType.IMAGE, "开始替换IM配置文件内容");
        String targetDir = ConfigPath.DOCKER_IMAGE_PATH + projectName;

        // 替换leveldb配置文件
        try {
            // Replaces every occurrence of the master IP in the five leveldb config files with the
            // host name weaver-im-0. A failure is logged and the build continues.
            String sedCmd1 = String.format(
                    "sed -i \"s|%s|weaver-im-0|g\" ./weaver-im/config/etc/leveldb-ppchat.yml " +
                            "./weaver-im/config/etc/weaver_helper_ppchat-ldb.xml " +
                            "./weaver-im/config/etc/weaver_group_leveldb.xml " +
                            "./weaver-im/config/etc/weaver_helper_group-ldb.xml " +
                            "./weaver-im/config/etc/leveldb-group.yml", ip);
            CommandUtil.execSystemCommand(sedCmd1, targetDir);
            LoggerUtil.writeBizLog(LogType.IMAGE, "成功替换leveldb相关配置文件");
        } catch (Exception e) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "替换leveldb配置文件失败: " + e.getMessage());
        }

        // 替换proxy配置文件
        try {
            // The same IP is replaced in proxy.yml with the host name weaver-im; a failure is only
            // logged.
            String sedCmd2 = String.format("sed -i \"s|%s|weaver-im|g\" ./weaver-im/config/etc/proxy.yml", ip);
            CommandUtil.execSystemCommand(sedCmd2, targetDir);
            LoggerUtil.writeBizLog(LogType.IMAGE, "成功替换proxy.yml配置文件");
        } catch (Exception e) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "替换proxy.yml配置文件失败: " + e.getMessage());
        }

        // 替换监控路径相关配置
        try {
            // The default root path and the WEAVER_IM_INSTALL_PATH placeholder in Dockerfile,
            // supervisord.conf and start.sh are replaced with this installation's actual paths.
            String sedCmd3 = String.format(
                    "sed -i \"s|/data/e-monitor|%s|g\" Dockerfile supervisord.conf start.sh",
                    SharedUtility.formatLinuxPath(ConfigPath.EMONITOR_ROOT_PATH));
            String sedCmd4 = String.format(
                    "sed -i \"s|WEAVER_IM_INSTALL_PATH|%s|g\" Dockerfile supervisord.conf start.sh",
                    SharedUtility.formatLinuxPath(ConfigPath.DOCKER_SERVER_PATH));
            CommandUtil.execSystemCommand(sedCmd3, targetDir);
            CommandUtil.execSystemCommand(sedCmd4, targetDir);
            LoggerUtil.writeBizLog(LogType.IMAGE, "成功替换监控路径配置");
        } catch (Exception e) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "替换监控路径配置失败: " + e.getMessage());
        }

        LoggerUtil.writeBizLog(LogType.IMAGE, "IM服务镜像构建处理完成");

    }

    /**
     *  判断版本是否大于等于指定版本
     *
     * @param version 待判断的版本
     * @param targetVersion 目标版本
     * @return version >= targetVersion 为 true，否则为 false
     */
    public static boolean isVersionGreaterThanOrEqual(String version, String targetVersion) {
        // 将版本号规范化为四位数格式
        version = normalizeVersion(version);
        targetVersion = normalizeVersion(targetVersion);

        // 比较每个部分
        int[] versionParts = splitVersion(version);
        int[] targetVersionParts = splitVersion(targetVersion);

        // Compares four numeric parts from left to right; the first unequal part decides, and
        // equal versions return true. For example, 10.0.2501.01 against 10.1 becomes [10,0,2501,1]
        // against [10,1,0,0] and returns false at the second part.
        for (int i = 0; i < 4; i++) {
            if (versionParts[i] > targetVersionParts[i]) {
                return true;
            }
            if (versionParts[i] < targetVersionParts[i]) {
                return false;
            }
        }

        return true;
    }
    // 规范化版本号为四位数格式
    private static String normalizeVersion(String version) {
        // Appends .0 until there are at least four parts, so 10.1 becomes 10.1.0.0. Longer
        // versions are left alone, and splitVersion ignores parts after the fourth.
        String[] parts = version.split("\\.");
        while (parts.length < 4) {
            version += ".0";
            parts = version.split("\\.");
        }
        return version;
    }

    // 将版本号拆分为整数数组
    private static int[] splitVersion(String version) {
        String[] parts = version.split("\\.");
        int[] versionParts = new int[4];
        for (int i = 0; i < 4; i++) {
            // parseInt drops leading zeros (01 gives 1); a non-numeric part throws
            // NumberFormatException.
            versionParts[i] = Integer.parseInt(parts[i]);
        }
        return versionParts;
    }

    /**
     * 处理普通服务
     *
     * @param projectName 项目名称
     * @param installPath 安装路径
     * @param isNormalDeploy   是否普通镜像模式
     */
    private static void handleNormalServer(String projectName, String installPath, boolean isNormalDeploy) {
        // 创建目标目录
        String targetPath = ConfigPath.DOCKER_IMAGE_PATH + projectName;
        FileUtil.mkdir(targetPath);

        String compressFile;
        // 前端服务需要处理 zip 文件
        if ("weaver-e10-front".equals(projectName)) {
            // The front build ignores the installPath passed in and uses the first e10-front
            // server's path, so at least one such server must be registered.
            List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName("e10-front");
            ServerInfo serverInfo = serverInfos.get(0);
            installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            // 检查 Dockerfile 文件是否存在
            if (isNormalDeploy) {
                String dockerFile = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front" + File.separator + "Dockerfile";
                if (!new File(dockerFile).exists()) {
                    throw new RuntimeException("前端服务 Dockerfile 文件不存在：" + dockerFile);
                }
                // 复制 Dockerfile 到目标目录
                FileUtil.copyContent(new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front"), new File(targetPath),true);
                // 赋予目录权限
                UpFileUtil.addRChmod(ConfigPath.DOCKER_IMAGE_PATH + projectName, "775");
            }
            // 获取公共 URL 并处理 weapp.conf 文件
            String publicUrl = getPublicUrl();
            // A non-blank public URL from the database makes
            // nginx/weapp_multipath_second/<publicUrl> the archive source and points weapp.conf at
            // the matching release path.
            if (StrUtil.isNotBlank(publicUrl)) {
                compressFile = installPath + File.separator + "nginx" + File.separator + "weapp_multipath_second" + File.separator + publicUrl;
                File weappConfFile = new File(targetPath + File.separator + "weapp.conf");
                if (weappConfFile.exists()) {
                    String content = FileUtil.readUtf8String(weappConfFile);
                    String oldPath = "/opt/weapp/release/build/";
                    String newPath = "/opt/weapp/release/weapp_multipath_second/" + publicUrl + "/build/";
                    content = content.replace(oldPath, newPath);
                    FileUtil.writeUtf8String(content, weappConfFile);
                    LoggerUtil.writeBizLog(LogType.IMAGE, "已更新 weapp.conf 文件中的路径");
                } else {
                    LoggerUtil.writeBizLog(LogType.IMAGE, "警告: weapp.conf 文件不存在，无法更新路径");
                }
            } else {
                compressFile = installPath + File.separator + "nginx";
            }
            // 获取是否使用 war 包的配置
            String useWar = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "useWar"), "");
            // An unset useWar is inferred from the front Dockerfile: if it mentions build.tar.gz,
            // the build is packaged as tar.gz ("0"); otherwise as zip ("1").
            if (StrUtil.isBlank(useWar)) {
                String path = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front" + File.separator + "Dockerfile";
                try {
                    String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                    if (content.contains("build.tar.gz")) {
                        useWar = "0";
                    } else {
                        useWar = "1";
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // 根据配置决定使用 zip 还是 tar.gz 压缩
            if (!"1".equals(useWar)) {
                String excludePattern = "build/.frontUpgrade";
                // Archives the build directory as build.tar.gz in the staging directory, leaving
                // out build/.frontUpgrade.
                String tarCommand = String.format("tar -czf %s/build.tar.gz -C %s --exclude=%s build",
                        targetPath, compressFile, excludePattern);
                CommandUtil.execSystemCommand(tarCommand);
            } else {
                // zip runs from inside the source directory, so entries start with build/; the
                // .frontUpgrade subtree is excluded.
                String zipCommand = String.format("cd %s && zip -rq %s/build.zip build -x \"build/.frontUpgrade/**\"",
                        compressFile, targetPath);
                CommandUtil.execSystemCommand(zipCommand, 0, 1, 12);
            }
        } else {
            // 处理普通服务
            // 检查 Dockerfile 文件是否存在
            if (isNormalDeploy) {
                String dockerFile = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war" + File.separator + "Dockerfile";
                if (!new File(dockerFile).exists()) {
                    throw new RuntimeException("E10服务 Dockerfile 文件不存在：" + dockerFile);
                }
                // 复制 Dockerfile 到目标目录
                FileUtil.copyContent(new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war"), new File(targetPath),true);
                // 赋予目录权限
                UpFileUtil.addRChmod(ConfigPath.DOCKER_IMAGE_PATH + projectName, "775");
            }
            // 获取是否使用 war 包的配置
            String useWar = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "useWar"), "");
            if (StrUtil.isBlank(useWar)) {
                String path = ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war" + File.separator + "Dockerfile";
                try {
                    String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                    // The same inference applies to services: ROOT.tar.gz in the war Dockerfile
                    // means tar.gz, otherwise a war.
                    if (content.contains("ROOT.tar.gz")) {
                        useWar = "0";
                    } else {
                        useWar = "1";
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // 根据配置决定使用 jar 还是 tar.gz 压缩
            compressFile = installPath + File.separator + "webapps";
            if (!"1".equals(useWar)) {
                // The tar.gz leaves out three data directories under WEB-INF/classes.
                String excludePattern = "--exclude='ROOT/WEB-INF/classes/commondb' --exclude='ROOT/WEB-INF/classes/sqlupgrade' --exclude='ROOT/WEB-INF/classes/data'";
                String tarCommand = String.format("tar -czf %s/ROOT.tar.gz -C %s %s ROOT",
                        targetPath, compressFile, excludePattern);
                CommandUtil.execSystemCommand(tarCommand);
            } else {
                // The war is built with the JDK jar tool from inside webapps/ROOT, so entries are
                // relative to ROOT.
                String warCommand = String.format("cd %s && %s -cf %s/ROOT.war *",
                        compressFile + File.separator + "ROOT", ConfigPath.JDK_JAR_PATH, targetPath);
                CommandUtil.execSystemCommand(warCommand);
            }
        }
        // 检查压缩文件是否存在
        if (!new File(compressFile).exists()) {
            // The existence check is on the source directory and runs after packaging has already
            // been attempted.
            throw new RuntimeException(projectName + " 服务基础文件不存在");
        }
    }


    /**
     * 修改镜像后更新dockerfile
     *
     * @param imageUrl
     * @param projectName
     * @param imageTag
     * @param imagePrefix
     * @param branch
     */
    public static void updateDockerfile(String imageUrl, String projectName, String imageTag, String imagePrefix, String branch) {
        String newImageName = StrUtil.format("{}/{}:{}", imageUrl, imagePrefix + projectName, imageTag);

        String execPath;
        // Each project kind maps to one fixed Dockerfile inside a local clone; every project other
        // than front and IM shares a single file.
        switch (projectName) {
            case "weaver-e10-front":
                execPath = "/data/weaver/gitlab/weaver-front/Dockerfile";
                break;
            case "weaver-im":
                execPath = "/data/weaver/gitlab/weaver-im/Dockerfile";
                break;
            default:
                execPath = "/data/weaver/gitlab/weaver-e10/Dockerfile";
                break;
        }

        // Swaps the file's first FROM image for the new reference, then commits and force-pushes
        // that directory to the branch with -u.
        replaceImage(execPath, newImageName);

        String path = FileUtil.file(execPath).getParentFile().getAbsolutePath();
        String add = "git add .";
        CommandUtil.execSystemCommand(add, path);
        String commit = "git commit -m 'update dockerfile'";
        CommandUtil.execSystemCommand(commit, path);
        String push = "git push -u -f origin " + branch;
        CommandUtil.execSystemCommand(push, path);

    }

    /**
     * Every occurrence of the old image text is replaced, so both FROM lines of a multi-stage file
     * change together.
     */
    private static void replaceImage(String imPath, String newImageName) {
        String imStr = FileUtil.readString(imPath, StandardCharsets.UTF_8);
        String imageName = extractImageName(imStr);
        String replace = imStr.replace(imageName, newImageName);
        FileUtil.writeUtf8String(replace, imPath);
    }

    /**
     * 删除除基础镜像以外的镜像，留出空间
     */
    public static void cleanImages() {
        // 查询所有镜像，排除指定的基础镜像，并强制删除
        String cleanImagesCmd = "docker images --format \"{{.Repository}}:{{.Tag}}\" | grep -vE 'e10-base|monitor|tengine|jdk|supervisord' | xargs -r docker rmi -f ; docker image prune -f";
        // Force-removes every image whose repository:tag contains none of the base keywords, then
        // prunes dangling images. xargs -r skips rmi when nothing matches, and errors are printed
        // and ignored.
        try {
            CommandUtil.execSystemCommand(cleanImagesCmd);
        } catch (Exception e) {
            // 捕获并打印异常
            e.printStackTrace();
        }
    }


    /**
     * 检查镜像是否存在
     */
    public static void verifyImages() {
        // For the front, jar and war Dockerfiles, the FROM image must exist locally or be
        // pullable, otherwise preparation stops. The files must already exist, which
        // checkDockerfile ensures.
        File frontDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-front" + File.separator + "Dockerfile");
        String frontStr = FileUtil.readString(frontDk, StandardCharsets.UTF_8);
        String frontImageName = extractImageName(frontStr);
        if (!searchImage(frontImageName)) {
            //不存在时，可以拉取
            if (!pullImage(frontImageName)) {
                throw new RuntimeException(frontImageName + "基础镜像不存在，请先导入镜像后再升级");
            }
        }

        File gatewayDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-jar" + File.separator + "Dockerfile");
        String gatewayStr = FileUtil.readString(gatewayDk, StandardCharsets.UTF_8);
        String gatewayImageName = extractImageName(gatewayStr);
        if (!searchImage(gatewayImageName)) {
            if (!pullImage(gatewayImageName)) {
                throw new RuntimeException(gatewayImageName + "基础镜像不存在，请先导入镜像后再升级");
            }
        }

        File microServerDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-war" + File.separator + "Dockerfile");
        String microServerStr = FileUtil.readString(microServerDk, StandardCharsets.UTF_8);
        String microServerImageName = extractImageName(microServerStr);
        if (!searchImage(microServerImageName)) {
            if (!pullImage(microServerImageName)) {
                throw new RuntimeException(microServerImageName + "基础镜像不存在，请先导入镜像后再升级");
            }
        }
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        if (CollectionUtils.isEmpty(serverInfos)) {
            return;
        }
        File imDk = new File(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "Dockerfile");
        String imStr = FileUtil.readString(imDk, StandardCharsets.UTF_8);
        String imImageName = extractImageName(imStr);
        if (!searchImage(imImageName)) {
            if (!pullImage(imImageName)) {
                throw new RuntimeException(imImageName + "基础镜像不存在，请先导入镜像后再升级");
            }
        }
        //判断docker下是否有supervisor的配置文件
        if (!FileUtil.exist(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "im.conf")) {
            // A missing im.conf or supervisord.conf is copied from the bundled imConfig directory,
            // so handleIm copies a complete Dockerfile-im directory.
            FileUtil.copy(ConfigPath.EXTRA_PATH + "imConfig" + File.separator + "im.conf", ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "im.conf", true);
        }
        if (!FileUtil.exist(ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "supervisord.conf")) {
            FileUtil.copy(ConfigPath.EXTRA_PATH + "imConfig" + File.separator + "supervisord.conf", ConfigPath.DOCKER_FILE_PATH + "Dockerfile-im" + File.separator + "supervisord.conf", true);
        }

    }

    /**
     * Returns the whole first match of COPY, a source and a target, e.g. "COPY a /b"; returns an
     * empty string when there is none.
     */
    public static String extractIMConfig(String str) {
        String regExp = "COPY\\s+(\\S+)\\s+(\\S+)";
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * Returns the token after the first FROM that is followed by exactly one whitespace character:
     * "FROM img:1 as build" gives img:1. Returns an empty string when no FROM matches.
     */
    public static String extractImageName(String str) {
        String regExp = "(?<=FROM\\s)[^\\s]+";
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * 仓库配置验证
     */
    public static void checkConnection() {

        // 跳过镜像库测试推送
        String skipCheckConnection = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "skipCheckConnection"), "0");
        // Setting skipCheckConnection to 1 turns the test push off entirely.
        if ("1".equals(skipCheckConnection)) {
            return;
        }

        // 获取镜像库地址
        String imageUrl = getImageUrl();
        // Probe image named <imageUrl>/hello-world:latest.
        String imageName = imageUrl + "/hello-world:latest";

        // 镜像查询
        boolean isExists = searchImage(imageName);
        if (isExists) {
            // If the probe is already tagged locally, a failed push stops preparation.
            boolean pushResult = pushImage(imageName);
            if (!pushResult) {
                throw new RuntimeException(imageUrl + "镜像库测试推送不通过");
            }
            return;
        }

        // 本地存在hello-world
        String imagePath = ConfigPath.IMAGE_TAR_PATH + "hello-world.tar";
        // Without the bundled hello-world tar, the check is skipped without any error.
        if (!new File(imagePath).exists()) {
            return;
        }

        // 加载hello-world
        loadImage(imagePath);

        // 修改镜像名称
        String oldName = "hello-world:latest";
        String newName = imageUrl + "/hello-world:latest";
        boolean renameResult = renameImage(oldName, newName);
        // A failed tag also skips the check rather than failing preparation.
        if (!renameResult) {
            return;
        }

        // 推送
        boolean pushResult = pushImage(newName);
        if (!pushResult) {
            throw new RuntimeException("镜像库测试推送不通过");
        }
    }

    /**
     * 根据镜像名称，搜索镜像
     *
     * @param imageName
     * @return
     */

    public static boolean searchImage(String imageName) {
        // grep and contains both match substrings, so searching a/b:1 also finds a/b:10, and
        // characters such as the dot act as regex wildcards for grep.
        String searchCmd = "docker images --format \"{{.Repository}}:{{.Tag}}\" | grep " + imageName;
        List<String> strings = CommandUtil.execSystemCommand(searchCmd, true);
        for (String string : strings) {
            if (string.contains(imageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载镜像
     *
     * @param path
     */
    public static void loadImage(String path) {
        // Feeds the tar to docker load through shell input redirection.
        String loadCmd = StrUtil.format("docker load < {}", path);
        //无需判定返回值，若不存在，后续操作肯定有问题
        CommandUtil.execSystemCommand(loadCmd);
    }

    /**
     * 修改镜像名称
     *
     * @param oldName
     * @param newName
     * @return
     */
    public static boolean renameImage(String oldName, String newName) {
        // Any exception from docker tag yields false; the stack trace is printed, not logged.
        String renameCmd = StrUtil.format("docker tag {} {}", oldName, newName);
        try {
            CommandUtil.execSystemCommand(renameCmd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 推送镜像
     *
     * @param imageName
     * @return
     */
    public static boolean pushImage(String imageName) {
        String pushCmd = StrUtil.format("docker push {}", imageName);
        try {
            // Any exception from docker push yields false; callers decide whether that is fatal.
            CommandUtil.execSystemCommand(pushCmd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 拉取镜像
     *
     * @param imageName
     * @return
     */
    public static boolean pullImage(String imageName) {
        String pullCmd = StrUtil.format("docker pull {}", imageName);
        try {
            // Returns false on any exception, which makes verifyImages report the base image as
            // missing.
            CommandUtil.execSystemCommand(pullCmd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除镜像
     *
     * @param imageName
     * @return
     */
    public static boolean delImage(String imageName) {
        String pullCmd = StrUtil.format("docker image rm {}", imageName);
        try {
            // Returns false on any exception, so a leftover image never fails a build.
            CommandUtil.execSystemCommand(pullCmd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 加载 upgrade 目录中的基础镜像
     */
    public static void loadBaseImage(String imagePath, String dockerFilePath) {
        // Copies the contents of imagePath into the baseImage upgrade directory that
        // processUpgradeImage reads, then overlays dockerFilePath's contents onto the Dockerfile
        // directory, overwriting files with the same names.
        FileUtil.copyContent(new File(imagePath), new File(ConfigPath.VERSIONUPGRADE_PATH + "baseImage"), true);
        LoggerUtil.writeInfoLog("移动基础镜像成功");
        FileUtil.copyContent(new File(dockerFilePath), new File(ConfigPath.DOCKER_FILE_PATH), true);
        LoggerUtil.writeInfoLog("移动Dockerfile成功");
    }

    /**
     * 处理镜像升级
     */
    public static boolean processUpgradeImage() {
        String baseImagePath = ConfigPath.VERSIONUPGRADE_PATH + "baseImage";
        File baseImageDir = new File(baseImagePath);

        // A missing or empty baseImage directory means there is no upgrade, and
        // checkForImageUpdate then leaves the Dockerfiles alone.
        if (!baseImageDir.exists() || FileUtil.isDirEmpty(baseImageDir)) {
            LoggerUtil.writeInfoLog("baseImage不存在，无需更新Dockerfile");
            return false;
        }

        try {
            // Extraction, loading and retagging run in that order. Any exception is logged and
            // reported as false, so checkForImageUpdate skips the Dockerfile rewrite and keeps
            // baseImage.
            processImageFiles(baseImageDir);
            LoggerUtil.writeInfoLog("加载基础镜像成功");

            String imageUrl = getImageUrl();
            processImageRenaming(imageUrl);
            LoggerUtil.writeInfoLog("重命名基础镜像成功");

            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理升级镜像失败");
            return false;
        }
    }

    /**
     * 处理镜像文件
     */
    private static void processImageFiles(File baseImageDir) throws IOException {
        // 处理压缩文件
        Files.list(baseImageDir.toPath())
                .filter(path -> path.toString().endsWith(".tar.gz"))
                .forEach(ContainerUtil::extractTarGz);

        // 加载镜像文件
        Files.list(baseImageDir.toPath())
                .filter(path -> path.toString().endsWith(".tar"))
                .forEach(path -> loadImage(path.toString()));
    }

    /**
     * 解压tar.gz文件
     */
    private static void extractTarGz(Path file) {
        try {
            // Unpacks next to the archive, so extracted .tar files are picked up by the second
            // listing in processImageFiles. A failure is logged and the next archive is tried.
            String cmd = String.format("tar -xzvf %s -C %s", file.toString(), file.getParent());
            CommandUtil.execSystemCommand(cmd);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "解压文件失败: " + file.getFileName());
        }
    }

    /**
     * 处理镜像重命名
     */
    private static void processImageRenaming(String imageUrl) {
        String baseCmd = "docker images --format \"{{.Repository}}:{{.Tag}}({{.CreatedAt}})\" ";

        // For each of the five keywords, the newest local image is retagged under the configured
        // registry and, unless save-only, pushed.
        renameAndPushImage(filterImage(baseCmd + "|grep e10-base-war"), imageUrl);
        renameAndPushImage(filterImage(baseCmd + "|grep e10-base-new"), imageUrl);
        renameAndPushImage(filterImage(baseCmd + "|grep kafka"), imageUrl);
        renameAndPushImage(filterImage(baseCmd + "|grep libreoffice"), imageUrl);
        renameAndPushImage(filterImage(baseCmd + "|grep logstash"), imageUrl);
    }

    /**
     * 重命名并推送镜像
     */
    private static void renameAndPushImage(String originalSign, String imageUrl) {
        // Only the fixed source registry prefix is swapped for imageUrl; a name without that
        // prefix is tagged to itself.
        String newName = originalSign.replace("registry.vendor.example/e10", imageUrl);
        if (renameImage(originalSign, newName)) {
            // In save-only mode the new tag stays local. A null configValues, before any run has
            // loaded, counts as not save-only, so the image is pushed.
            if (isSaveImageOnlyEnabled(configValues)) {
                return;
            }
            pushImage(newName);
        }
    }

    /**
     * 判断是否只保存本地镜像
     */
    public static boolean isSaveImageOnlyEnabled(Map<String, String> configValues) {
        // A null map or any value other than exactly "1" means save-only is off.
        return configValues != null && "1".equals(configValues.get(SAVE_IMAGE_ONLY_KEY));
    }

    /**
     * 校验只保存本地镜像模式下的配置互斥项
     */
    public static void validateSaveImageOnlyConfig(Map<String, String> configValues) {
        if (!isSaveImageOnlyEnabled(configValues)) {
            return;
        }
        // Save-only cannot be combined with pushDockerfile, enableAutoDeploy or enableKubectl,
        // each rejected with its own message. enableKubectl is read straight from the file because
        // it is not one of the CONFIG_KEYS.
        if ("1".equals(configValues.get("pushDockerfile"))) {
            throw new RuntimeException("saveImageOnly开启后不支持推送 Dockerfile，请关闭 pushDockerfile");
        }
        if ("1".equals(configValues.get("enableAutoDeploy"))) {
            throw new RuntimeException("saveImageOnly开启后不支持自动部署，请关闭 enableAutoDeploy");
        }
        String enableKubectl = StrUtil.emptyToDefault(
                SharedUtility.getSetting(CONFIG_PATH, "enableKubectl"), "0");
        if ("1".equals(enableKubectl)) {
            throw new RuntimeException("saveImageOnly开启后不支持 kubectl 自动更新镜像，请关闭 enableKubectl");
        }
    }

    /**
     * 检查镜像更新
     */
    public static void checkForImageUpdate() {
        // Dockerfiles are rewritten only after base images were found and processed successfully.
        if (!processUpgradeImage()) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "没有找到需要升级的基础镜像");
            return;
        }

        String imageUrl = getImageUrl();
        File dockerFilePath = new File(ConfigPath.DOCKER_FILE_PATH);

        try {
            // Each Dockerfile subdirectory holding an update marker gets the fixed registry prefix
            // rewritten to imageUrl and its marker removed; the others keep their content.
            Files.list(dockerFilePath.toPath())
                    .filter(Files::isDirectory)
                    .filter(dir -> new File(dir.toFile(), "update").exists())
                    .forEach(dir -> updateDockerfile(dir.toFile(), imageUrl));
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "检查镜像更新失败");
        }
        // The baseImage directory is removed after this even when listing failed, so the same
        // upgrade is not processed again on the next run.
        LoggerUtil.writeInfoLog("更新Dockerfile成功");
        // 删除baseImage文件夹
        FileUtil.del(ConfigPath.VERSIONUPGRADE_PATH + "baseImage");
    }

    /**
     * 更新Dockerfile文件
     */
    private static void updateDockerfile(File directory, String imageUrl) {
        File dockerfile = new File(directory, "Dockerfile");
        try {
            // The marker is deleted only after the rewrite succeeds; on IOException it stays and
            // the error is logged.
            String content = new String(Files.readAllBytes(dockerfile.toPath()), StandardCharsets.UTF_8);
            String updatedContent = content.replace("registry.vendor.example/e10", imageUrl);
            Files.write(dockerfile.toPath(), updatedContent.getBytes(StandardCharsets.UTF_8));

            // 删除update文件
            FileUtil.del(new File(directory, "update"));
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "更新Dockerfile失败: " + dockerfile.getPath());
        }
    }

    public static String getPublicUrl() {
        String sql = "SELECT public_urlapi FROM global_config LIMIT 1";
        String publicUrlapi = "";

        // 查询 global_config 表
        try {
            // queryForObject throws when the table has no row. That and any other failure are
            // logged and give an empty string, as does a null or blank value.
            publicUrlapi = jdbcTemplate.queryForObject(sql, String.class);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询 global_config 表失败");
        }

        if (StrUtil.isNotBlank(publicUrlapi)) {
            return publicUrlapi;
        } else {
            return "";
        }
    }

    /**
     * Resets all per-run static state from the docker config file. It must run before
     * prepareImageBuildEnvironment and before the per-server loop.
     */
    private static void loadConfigurations() {
        // 初始化配置值
        configValues = new HashMap<>();

        // 加载配置项
        CONFIG_KEYS.forEach((key, defaultValue) -> {
            // Empty or missing values take the CONFIG_KEYS default; an unset saveImageOnly, for
            // example, becomes "0".
            String value = StrUtil.emptyToDefault(
                    SharedUtility.getSetting(CONFIG_PATH, key), defaultValue);
            configValues.put(key, value);
        });

        // Validation throws before the fields below are set, so a rejected configuration leaves
        // isNormalDeploy and imageTag from the previous run.
        validateSaveImageOnlyConfig(configValues);

        // 设置标志位
        isNormalDeploy = !"1".equals(configValues.get("pushToGit"))
                && !"1".equals(configValues.get("enableArtifactory"))
                && !"1".equals(configValues.get("enableNexus"));

        // 加载其他设置
        imageRepositoryUrl = StrUtil.emptyToDefault(
                SharedUtility.getSetting(CONFIG_PATH, "imageRepository"), "");
        // continueProductImage equal to "1" sets skipImageProduction; any other value clears it.
        skipImageProduction = "1".equals(StrUtil.emptyToDefault(
                SharedUtility.getSetting(CONFIG_PATH, "continueProductImage"), "0"));

        // 创建镜像标签
        imageTag = DateUtil.format(new Date(), IMAGE_TAG_FORMAT);

        isIntegrated = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "isIntegrated"), "0");

        // 初始化镜像地址日志路径
        imageUrlLogPath = ConfigPath.DOCKER_URL_PATH
                + "dockerurl-" + DateUtil.format(new Date(), "yyyy-MM-dd_HH:mm:ss") + ".log";
    }


}
