package weaver.monitor.rule.base.frontend.biz;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.rule.base.frontend.util.FrontLogUtil;

/**
 * 前端文件版本管理：每次升级把模块的 html 文件与 moduleversion.json 存为一个历史版本
 * （安装目录/.frontversion/模块/时间戳/），每个模块最多保留 versionCount 个，
 * 超过 historyFileRetentionDay 天的历史版本删除（最新一个总是保留）
 */
public class E10FrontFileVManageBiz {
    public static final String HISTORY_DIR = ".frontversion";
    private static final String ALL_MODULES = "_all";

    private final String workDir;
    private final int versionCount;
    private final int historyFileRetentionDay;

    public E10FrontFileVManageBiz(String workDir, int versionCount, int historyFileRetentionDay) {
        this.workDir = workDir;
        this.versionCount = versionCount;
        this.historyFileRetentionDay = historyFileRetentionDay;
    }

    public void doUpgrade(String moduleName) throws IOException {
        Path root = moduleName == null ? Paths.get(workDir) : Paths.get(workDir, moduleName);
        File moduleHistory = Paths.get(workDir, HISTORY_DIR, moduleName == null ? ALL_MODULES : moduleName).toFile();
        File snapshot = new File(moduleHistory, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        List<Path> htmlFiles;
        try (Stream<Path> paths = Files.walk(root)) {
            htmlFiles = paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".html")
                    && !E10FrontVCacheBiz.isInHiddenDir(root, p)).collect(Collectors.toList());
        }
        for (Path html : htmlFiles) {
            FileUtil.copy(html.toFile(), new File(snapshot, root.relativize(html).toString()), true);
        }
        File versionFile = new File(workDir, ModuleLibVersionBiz.MODULE_VERSION_FILE);
        if (versionFile.isFile()) {
            FileUtil.copy(versionFile, new File(snapshot, ModuleLibVersionBiz.MODULE_VERSION_FILE), true);
        }
        FileUtil.mkdir(snapshot);
        FrontLogUtil.info("【E10FrontFileVManageBiz.doUpgrade】保存历史版本：" + snapshot.getAbsolutePath() + "，文件 " + htmlFiles.size() + " 个");
        cleanHistory(moduleHistory);
    }

    private void cleanHistory(File moduleHistory) {
        File[] versions = moduleHistory.listFiles(File::isDirectory);
        if (versions == null) {
            return;
        }
        Arrays.sort(versions, Comparator.comparing(File::getName).reversed());
        long expireBefore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(historyFileRetentionDay);
        for (int i = 1; i < versions.length; i++) {
            if (i >= versionCount || versions[i].lastModified() < expireBefore) {
                FileUtil.del(versions[i]);
                FrontLogUtil.info("【E10FrontFileVManageBiz.doUpgrade】删除历史版本：" + versions[i].getAbsolutePath());
            }
        }
    }
}
