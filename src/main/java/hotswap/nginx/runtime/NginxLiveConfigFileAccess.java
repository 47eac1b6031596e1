/*
 * Carries out the file-access operations for a live target. Each call chooses the local file
 * system when the target is the master monitor, and otherwise uses RemoteFileUtil calls keyed by
 * the target's machine id. Remote reads go through a temporary local copy that is deleted
 * afterwards. A write first makes a timestamped .bak copy, then writes, then reads the file back
 * and compares it ignoring line-separator differences. If the write or the comparison fails, the
 * backup is copied back over the file.
 */
package hotswap.nginx.runtime;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxServerTarget;
import hotswap.nginx.text.NginxTextPatchUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class NginxLiveConfigFileAccess implements NginxConfigFileAccess {

    @Override
    public List<String> listConfFiles(NginxServerTarget serverTarget, String confDir) {
        // The result holds full paths in both branches and is sorted lexicographically, so callers
        // see a stable order.
        List<String> files = new ArrayList<String>();
        if (serverTarget.isMasterMonitor()) {
            File dir = new File(confDir);
            File[] children = dir.listFiles();
            // listFiles returns null for a missing or unreadable directory, which yields an empty
            // list and not an error.
            if (children == null) {
                return files;
            }
            for (File child : children) {
                // Only regular files whose names end in the case-sensitive suffix ".conf" are
                // kept; subdirectories are skipped.
                if (child != null && child.isFile() && child.getName().endsWith(".conf")) {
                    files.add(child.getAbsolutePath());
                }
            }
        } else {
            List<String> names = RemoteFileUtil.fileList(confDir, serverTarget.getMachineId());
            if (names == null) {
                return files;
            }
            for (String name : names) {
                if (StrUtil.isNotBlank(name) && name.endsWith(".conf")) {
                    // Remote entries are bare names, so the path is built by joining them to
                    // confDir with the local File.separator.
                    files.add(confDir + File.separator + name);
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    @Override
    public String readFile(NginxServerTarget serverTarget, String filePath) {
        if (serverTarget.isMasterMonitor()) {
            try {
                if (!FileUtil.exist(filePath)) {
                    // A missing local file returns null, whereas a failed remote fetch throws.
                    return null;
                }
                return FileUtil.readUtf8String(filePath);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "读取本地 Nginx 配置失败：" + filePath);
                throw new RuntimeException("读取本地 Nginx 配置失败：" + filePath + "，原因：" + e.getMessage(), e);
            }
        }
        // The temporary name combines the machine id and the file's base name, for example
        // TEMP_DIR_PATH + "nginx-m1-default.conf" for machine m1.
        String tempFilePath = ConfigPath.TEMP_DIR_PATH + "nginx-" + serverTarget.getMachineId() + "-"
                + new File(filePath).getName();
        try {
            boolean ok = RemoteFileUtil.getFile(filePath, tempFilePath, serverTarget.getMachineId());
            if (!ok) {
                throw new RuntimeException("从代理节点获取文件失败：" + filePath);
            }
            return FileUtil.readUtf8String(tempFilePath);
        } finally {
            // The finally block deletes the temporary copy even when the fetch fails or the read
            // throws.
            FileUtil.del(tempFilePath);
        }
    }

    @Override
    public void backupAndWrite(NginxServerTarget serverTarget, String filePath, String content) {
        // The backup sits next to the file, named with a 14-digit timestamp down to the second, as
        // in default.conf-yyyyMMddHHmmss.bak.
        String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        String backupPath = filePath + "-" + dataStr + ".bak";
        if (serverTarget.isMasterMonitor()) {
            backupAndWriteLocal(filePath, content, backupPath);
            return;
        }
        backupAndWriteRemote(serverTarget, filePath, content, backupPath);
    }

    @Override
    public boolean verifyWrittenContent(NginxServerTarget serverTarget, String filePath, String expectedContent) {
        // Goes through readFile, so a remote check reads a fresh copy fetched from the node.
        String actualContent = readFile(serverTarget, filePath);
        return NginxTextPatchUtil.equalsIgnoreLineSeparators(actualContent, expectedContent);
    }

    private void backupAndWriteLocal(String filePath, String content, String backupPath) {
        try {
            FileUtil.copy(filePath, backupPath, true);
            // A null content is written as an empty file, UTF-8 encoded.
            Files.write(Paths.get(filePath), StrUtil.nullToEmpty(content).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // On a failed copy or write, the backup is restored if it exists. A failed restore is
            // only logged, so the thrown exception still carries the original cause.
            LoggerUtil.writeErrorLog(e, "写入本地 Nginx 配置失败，尝试回滚，文件：" + filePath + "，备份：" + backupPath);
            try {
                if (FileUtil.exist(backupPath)) {
                    FileUtil.copy(backupPath, filePath, true);
                }
            } catch (Exception rollbackEx) {
                LoggerUtil.writeErrorLog(rollbackEx, "回滚本地 Nginx 配置失败，文件：" + filePath + "，备份：" + backupPath);
            }
            throw new RuntimeException("写入本地 Nginx 配置失败：" + e.getMessage(), e);
        }
        // The file is read back directly from disk, and a mismatch triggers the same restore as a
        // failed write.
        if (!NginxTextPatchUtil.equalsIgnoreLineSeparators(FileUtil.readUtf8String(filePath), content)) {
            try {
                if (FileUtil.exist(backupPath)) {
                    FileUtil.copy(backupPath, filePath, true);
                }
            } catch (Exception rollbackEx) {
                LoggerUtil.writeErrorLog(rollbackEx, "回滚本地 Nginx 配置失败，文件：" + filePath + "，备份：" + backupPath);
            }
            throw new RuntimeException("本地 Nginx 配置写入后校验失败，文件：" + filePath);
        }
    }

    private void backupAndWriteRemote(NginxServerTarget serverTarget, String filePath, String content, String backupPath) {
        boolean backupOk = RemoteFileUtil.copyFileForMachineId(filePath, backupPath, serverTarget.getMachineId());
        // The remote backup must succeed before anything is written, so a failure here leaves the
        // file untouched.
        if (!backupOk) {
            throw new RuntimeException("代理节点备份 Nginx 配置失败，文件：" + filePath + "，备份：" + backupPath);
        }
        boolean ok;
        try {
            ok = RemoteFileUtil.writeToFilePreservePermissions(filePath, StrUtil.nullToEmpty(content),
                    serverTarget.getMachineId());
        } catch (Exception e) {
            // A thrown write is treated like a false return, so both failure paths roll back the
            // same way.
            ok = false;
            LoggerUtil.writeErrorLog(e, "代理节点写入 Nginx 配置异常，文件：" + filePath);
        }
        if (!ok) {
            rollbackRemote(filePath, backupPath, serverTarget.getMachineId());
            throw new RuntimeException("代理节点写入 Nginx 配置失败，文件：" + filePath);
        }
        // The file is read back from the node, and a mismatch restores the backup before throwing.
        if (!verifyWrittenContent(serverTarget, filePath, content)) {
            rollbackRemote(filePath, backupPath, serverTarget.getMachineId());
            throw new RuntimeException("代理节点写入后校验失败，文件：" + filePath);
        }
    }

    private void rollbackRemote(String filePath, String backupPath, String machineId) {
        LoggerUtil.writeInfoLog("代理节点写入 Nginx 配置失败，尝试回滚，文件：" + filePath + "，备份：" + backupPath);
        // Any rollback error is swallowed, so the caller sees the write or verification error and
        // not this one.
        try {
            RemoteFileUtil.copyFileForMachineId(backupPath, filePath, machineId);
        } catch (Exception ignored) {
            // 回滚失败不覆盖原始错误
        }
    }
}
