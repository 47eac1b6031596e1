// Stand-in for the maker's print SDK file helper (not served by a registry): deletes a temporary file.
package com.zalmevel.common.print.util.common.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Deletes the file if it exists; tag names the caller in the log.
     */
    public static boolean deleteFile(String tag, File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            log.warn("{} 删除文件失败：{}", tag, file.getAbsolutePath());
        }
        return deleted;
    }
}
