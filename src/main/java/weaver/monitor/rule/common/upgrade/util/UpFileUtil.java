package weaver.monitor.rule.common.upgrade.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.FileUtil;

/**
 * File helpers of the upgrade: path text, recursive delete and recursive chmod.
 */
public class UpFileUtil {

    /**
     * Both separators become File.separator and repeated ones collapse; a trailing separator stays.
     */
    public static String formatPath(String path) {
        return FileUtil.formatPath(path);
    }

    /**
     * "/" separators, repeated ones collapsed, no trailing "/" (except for the root itself):
     * "C:\\a\\\\b\\" gives "C:/a/b".
     */
    public static String formatLinuxPath(String path) {
        return path == null ? "" : SharedUtility.formatLinuxPath(path);
    }

    /**
     * Deletes a file, or a folder with all it holds. With onlyContent a folder itself stays and is
     * emptied. A missing path counts as deleted.
     */
    public static boolean deleteFile(String path, boolean onlyContent) {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return true;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder())
                    .filter(p -> !(onlyContent && p.equals(root)))
                    .forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LogUtil.writeErrorLog("deleteFile", "删除文件失败，路径：" + path + "，原因：", e);
            return false;
        }
        return onlyContent ? Files.exists(root) : !Files.exists(root);
    }

    /**
     * chmod -R: gives the path and everything under it the octal mode, such as "775". Does nothing
     * where the file system has no POSIX permissions.
     */
    public static void addRChmod(String path, String mode) {
        Path root = Paths.get(path);
        if (!Files.exists(root) || !FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(toPermissionString(mode));
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.setPosixFilePermissions(p, permissions);
            }
        } catch (IOException e) {
            LogUtil.writeErrorLog("chmod", "修改权限失败，路径：" + path + "，原因：", e);
        }
    }

    /**
     * "775" gives "rwxrwxr-x".
     */
    private static String toPermissionString(String mode) {
        String letters = "rwx";
        StringBuilder sb = new StringBuilder();
        for (char digit : mode.substring(mode.length() - 3).toCharArray()) {
            int bits = digit - '0';
            for (int i = 0; i < 3; i++) {
                sb.append((bits & (4 >> i)) != 0 ? letters.charAt(i) : '-');
            }
        }
        return sb.toString();
    }
}
