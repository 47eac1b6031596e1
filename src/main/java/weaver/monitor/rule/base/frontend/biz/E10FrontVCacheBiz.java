package weaver.monitor.rule.base.frontend.biz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.rule.base.frontend.util.FrontLogUtil;

/**
 * 刷新前端 html 中 js、css 引用的版本号（?v=时间戳），使浏览器不再使用旧缓存
 */
public class E10FrontVCacheBiz {
    /**
     * 本地的 js、css 引用（不含 http、// 与 data: 开头的地址），可带旧的 ?v=版本
     */
    private static final Pattern RESOURCE_REF = Pattern.compile(
            "((?:src|href)\\s*=\\s*[\"'])(?!https?:|//|data:)([^\"'?#]+\\.(?:js|css))(?:\\?v=[^\"'#]*)?([\"'#])",
            Pattern.CASE_INSENSITIVE);

    private E10FrontVCacheBiz() {
    }

    /**
     * 刷新 workDir 下（有模块时为 workDir/模块 下）全部 html 文件，跳过以 . 开头的目录
     *
     * @return 改动的文件数
     */
    public static int refreshCommonModuleVersion(String workDir, String moduleName) throws IOException {
        Path root = moduleName == null ? Paths.get(workDir) : Paths.get(workDir, moduleName);
        String version = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        List<Path> htmlFiles;
        try (Stream<Path> paths = Files.walk(root)) {
            htmlFiles = paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".html")
                    && !isInHiddenDir(root, p)).collect(Collectors.toList());
        }
        int changed = 0;
        for (Path html : htmlFiles) {
            String content = new String(Files.readAllBytes(html), StandardCharsets.UTF_8);
            String refreshed = refreshContent(content, version);
            if (!refreshed.equals(content)) {
                Files.write(html, refreshed.getBytes(StandardCharsets.UTF_8));
                changed++;
            }
        }
        FrontLogUtil.info("【E10FrontVCacheBiz.refreshCommonModuleVersion】" + root + " 下 html 文件 " + htmlFiles.size()
                + " 个，刷新版本 " + changed + " 个，版本：" + version);
        return changed;
    }

    static String refreshContent(String content, String version) {
        Matcher matcher = RESOURCE_REF.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    matcher.group(1) + matcher.group(2) + "?v=" + version + matcher.group(3)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    static boolean isInHiddenDir(Path root, Path file) {
        Path relative = root.relativize(file);
        for (int i = 0; i < relative.getNameCount() - 1; i++) {
            if (relative.getName(i).toString().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    static boolean isModuleDir(File dir) {
        return dir.isDirectory() && !dir.getName().startsWith(".");
    }
}
