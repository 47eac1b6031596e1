/*
 * Checks whether a local path on a remote machine is backed by an NFS mount, and whether
 * /etc/fstab holds a matching auto-mount entry, then records the outcome in the NfsSetting table.
 * check runs checkMount first, which parses remote "df -h" output, and passes the server address
 * it found into checkAutoMount, which filters fstab lines. It then updates the matching rows whose
 * enable is not 2, or inserts a new row. notUseNfs reads storage settings from a Nacos data id
 * through a ten-minute cache shared by all callers. autoMount and writeFstab act on the remote
 * machine through the same shell and file utilities.
 */
package weaver.monitor.rule.common.base.helper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.SpringContextUtil;

public final class NfsCheckHelper {

    private static final Logger logger = Logger.getLogger(NfsCheckHelper.class);

    /**
     * Holds at most 100 keys, each dropped ten minutes after loading. Every missed key re-reads
     * the whole properties data id and keeps only that key's value.
     */
    private static LoadingCache<String, String> nfsConfCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(100)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) {
                    Map<String, Object> config = null;
                    try {
                        config = NacosUtil.getAllConfigByDataId("eteams-storage-service.properties");
                    } catch (Exception e) {
                        logger.error("未获取到eteams-storage-service.properties配置");
                    }
                    // Guava treats a null from load as an error, so get throws and nothing is
                    // cached. The next lookup then tries Nacos again.
                    if (config == null) {
                        return null;
                    }
                    return (String) config.get(key);
                }
            });

    /**
     * Returns true unless storage.server or storage.static equals "local", ignoring case. A key
     * that cannot be loaded stays null, which never equals "local", so if both lookups fail the
     * result is true.
     */
    public static boolean notUseNfs() {
        String storageServer = null;
        try {
            storageServer = nfsConfCache.get("storage.server");
        } catch (Exception e) {
        }
        String storageStatic = null;
        try {
            storageStatic = nfsConfCache.get("storage.static");
        } catch (Exception e) {
        }
        return !StringUtils.equalsIgnoreCase("local", storageServer) && !StringUtils.equalsIgnoreCase("local", storageStatic);
    }

    /**
     * The order matters because checkAutoMount narrows its fstab search with the server address
     * found by checkMount. Rows are matched on path and machine id, excluding those whose enable
     * is 2.
     */
    public static CheckMountResult check(String nfsLocalPath, MachineInfo machineInfo, boolean checkOverTime) {
        NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);
        CheckMountResult result = checkMount(nfsLocalPath, machineInfo, checkOverTime);
        CheckAutoMountResult autoMountResult = checkAutoMount(nfsLocalPath, machineInfo, result.nfsIp);
        // When rows match, every one of them is updated and has enable set back to 1; otherwise
        // one new row is inserted.
        if (nfsSettingMapper.selectCount(new LambdaQueryWrapper<NfsSetting>()
                .eq(NfsSetting::getLocalPath, nfsLocalPath)
                .eq(NfsSetting::getLocalMachineId, machineInfo.getId())
                .ne(NfsSetting::getEnable, 2)) > 0) {
            LambdaUpdateWrapper<NfsSetting> wrapper = new LambdaUpdateWrapper<NfsSetting>()
                    .set(NfsSetting::getEnable, 1)
                    .set(NfsSetting::getStatus, result.nfsStatus)
                    .set(NfsSetting::getAutoMountStatus, autoMountResult.getAutoMountStatus());
            // Blank values are not written, so a line or address stored by an earlier check is
            // kept when this check finds none.
            if (StringUtils.isNotBlank(autoMountResult.getLineContent())) {
                wrapper.set(NfsSetting::getLineContent, autoMountResult.getLineContent());
            }
            if (StringUtils.isNotBlank(result.nfsIp)) {
                wrapper.set(NfsSetting::getNfsIp, result.nfsIp);
            }
            wrapper.eq(NfsSetting::getLocalPath, nfsLocalPath)
                    .eq(NfsSetting::getLocalMachineId, machineInfo.getId())
                    .ne(NfsSetting::getEnable, 2);
            // The empty entity carries no values; every column written comes from the wrapper's
            // set clauses.
            nfsSettingMapper.update(new NfsSetting(), wrapper);
        } else {
            nfsSettingMapper.insert(NfsSetting.builder()
                    .localMachineId(machineInfo.getId())
                    .status(result.nfsStatus)
                    .nfsIp(result.nfsIp)
                    .localPath(nfsLocalPath)
                    .autoMountStatus(autoMountResult.getAutoMountStatus())
                    .lineContent(autoMountResult.getLineContent())
                    .enable(1)
                    .build());
        }
        // Attaches the fstab result so the caller gets both checks from one object; a result from
        // checkMount alone leaves this field null.
        result.setCheckAutoMountResult(autoMountResult);
        return result;
    }

    /**
     * nfsStatus is 1 when at least one df line maps the path to an NFS server, and the first such
     * server becomes nfsIp; otherwise the status is 0 with a null address. An exception from the
     * remote command (180 s timeout) or from splitting its output leaves linuxRs null, which also
     * yields status 0.
     */
    public static CheckMountResult checkMount(String nfsLocalPath, MachineInfo machineInfo, boolean checkOverTime) {
        int nfsStatus = 1;
        String nfsIp = null;
        String cmd = "df -h";
        List<String> linuxRs = null;
        try {
            linuxRs = new ArrayList<>(Arrays.asList(RemoteShellUtils.executeCommand(cmd, cmd, 180 * 1000L, machineInfo.getId()).split("\\n")));
        } catch (Exception e) {
            logger.error("远程查nfs挂载失败" + machineInfo.getIp(), e);
        }
        if (linuxRs != null) {
            linuxRs.removeIf(StringUtils::isBlank);
        }
        List<String> nfsIpLines = parseNfsMountInfo(linuxRs, nfsLocalPath);
        if (nfsIpLines.isEmpty()) {
            nfsStatus = 0;
        } else {
            nfsIp = nfsIpLines.get(0);
        }
        return new CheckMountResult(nfsStatus, nfsIp);
    }

    public static CheckAutoMountResult checkAutoMount(String nfsLocalPath, MachineInfo machineInfo, String nfsIp) {
        int autoMountStatus = 1;
        String lineContent = null;

        // When the file is blank or cannot be read, the status stays 1 and no line content is
        // returned.
        String fstab = RemoteFileUtil.read("/etc/fstab", machineInfo.getId());

        if (StringUtils.isNotBlank(fstab)) {
            List<String> fstabLines = new ArrayList<>(Arrays.asList(fstab.split("\\n")));
            // Only lines whose first non-blank character is '#' are removed; text after a '#'
            // later in a line is kept.
            fstabLines.removeIf(line -> line.trim().startsWith("#"));
            // Without a known server, any line mentioning nfs whose mount point covers the path
            // counts. With a server, the line must also contain that address as a case-insensitive
            // substring.
            if (StringUtils.isBlank(nfsIp)) {
                List<String> fstabConfContents = fstabLines.stream().filter(line -> StringUtils.containsIgnoreCase(line, "nfs") && checkContain(line, nfsLocalPath)).collect(Collectors.toList());
                if(fstabConfContents.isEmpty()){
                    autoMountStatus = 0;
                }else if (fstabConfContents.size() == 1) {
                    lineContent = fstabConfContents.get(0);
                }
            } else {
                List<String> fstabConfContents = fstabLines.stream().filter(line -> StringUtils.containsIgnoreCase(line, "nfs") && checkContain(line, nfsLocalPath) && StringUtils.containsIgnoreCase(line, nfsIp)).collect(Collectors.toList());
                if (fstabConfContents.isEmpty()) {
                    autoMountStatus = 0;
                }else if (fstabConfContents.size() == 1) {
                    lineContent = fstabConfContents.get(0);
                }
            }
        }
        return new CheckAutoMountResult(autoMountStatus, lineContent);
    }

    /**
     * 检查 Fstab 中的挂载点是否包含或覆盖指定路径
     *
     * @param fstabLine Fstab 文件中的一行内容（例如 "192.168.1.100:/export/nfs /mnt/nfs nfs4 ..."）
     * @param path      待检查的路径（例如 "/mnt/nfs/data"）
     * @return 若路径被挂载点覆盖则返回 true，否则 false
     */
    public static boolean checkContain(String fstabLine, String path) {
        // 解析 Fstab 行，提取挂载点（第2个字段）

        String[] parts = fstabLine.split("\\s+");
        if (parts.length < 2) return false; // 无效格式

        String mountPoint = parts[1];
        // 标准化挂载点和路径（处理斜杠）
        String normalizedMount = normalizePath(mountPoint);
        // Normalizing both sides makes fstab "/mnt/nfs/" and path "/mnt//nfs/data" compare as
        // "/mnt/nfs" and "/mnt/nfs/data", which matches. By contrast, "/mnt/nfsdata" fails because
        // the mount point must be followed by "/".
        String normalizedPath = normalizePath(path);

        // 根目录特殊处理
        if (normalizedMount.equals("/")) {
            // A root mount point covers every absolute path, but no relative one.
            return normalizedPath.startsWith("/");
        }

        // 检查路径是否与挂载点相同或为其子目录
        return normalizedPath.equals(normalizedMount)
                || normalizedPath.startsWith(normalizedMount + "/");
    }

    /**
     * 解析df -h输出，提取目标路径对应的NFS IP地址
     * <p>
     * 处理逻辑：
     * 1. 将输入按空格拆分为字段（至少需要6个字段）
     * 2. 取最后一个字段作为挂载点
     * 3. 排除根目录（/）和非NFS行（不含':'或非//开头）
     * 4. 检查路径是否为层级子路径或完全匹配
     * 5. 提取IP地址：IP:/路径 格式或 //IP/路径 格式
     *
     * @param dfOutput df -h命令的输出行
     * @param targetPath 目标路径（如 /mnt/data）
     * @return 对应NFS服务的IP地址列表；若未找到则返回空列表
     */
    private static List<String> parseNfsMountInfo(List<String> dfOutput, String targetPath) {
        // Returns a new empty list rather than null, so checkMount can call isEmpty without a null
        // check.
        if (dfOutput == null || dfOutput.isEmpty() || targetPath == null) {
            return new ArrayList<>();
        }
        return dfOutput.stream()
                // 过滤空行
                .filter(line -> line != null && !line.trim().isEmpty())
                .map(String::trim)
                // 匹配条件：非根目录 + 是NFS行 + 路径匹配
                .filter(line -> {
                    String[] lineParts = line.split("\\s+");
                    // The df header "Filesystem Size Used Avail Use% Mounted on" has seven fields,
                    // but its last field "on" matches no path and it has no colon, so it is
                    // dropped.
                    if (lineParts.length < 6) { // 标准df行至少6个字段
                        return false;
                    }

                    // 提取挂载点（最后一个字段）
                    String mountPoint = lineParts[lineParts.length - 1];

                    // Any colon anywhere in the line counts. Lines starting with "//" cover the
                    // //host/share form.
                    boolean isNfsLine = (line.contains(":") || line.startsWith("//")); // 识别NFS行
                    boolean isPathMatch = targetPath.startsWith(mountPoint + "/")
                            || targetPath.equals(mountPoint); // 路径匹配规则

                    return !"/".equals(mountPoint) && isNfsLine && isPathMatch;
                })
                // 提取IP地址（支持两种挂载格式）
                .map(line -> {
                    // A colon takes precedence, so the result is all text before the first colon.
                    if (line.contains(":")) {
                        // 格式：IP:/exported_path...
                        return line.split(":", 2)[0];
                    } else if (line.startsWith("//")) {
                        // 格式：//IP/exported_path...
                        return line.replaceFirst("//", "").split("/", 2)[0];
                    }
                    return "";
                })
                // 过滤有效IP（非空）
                .filter(nfsAddr -> !nfsAddr.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 标准化路径（处理连续斜杠、末尾斜杠）
     *
     * @param path 原始路径（如 "/mnt/nfs/", "mnt//data"）
     * @return 标准化后的路径（如 "/mnt/nfs", "mnt/data"）
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return path;
        // 合并连续斜杠
        String[] parts = path.split("/+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (builder.length() == 0) {
                    // 以/开头的路径
                    if (path.startsWith("/")) {
                        builder.append('/');
                    }
                } else {
                    builder.append('/');
                }
                builder.append(part);
            }
        }
        // Example: "/mnt//data/" splits into "", "mnt", "data". The leading slash is restored
        // because the input starts with "/", giving "/mnt/data". Input made only of slashes leaves
        // the builder empty and becomes "/".
        String normalized = builder.toString();
        // 处理空路径或根目录
        return normalized.isEmpty() ? "/" : normalized;
    }

    /**
     * The command's output is discarded and failures, including the 60 s timeout, are only logged,
     * so callers cannot tell whether mounting succeeded.
     */
    public static void autoMount(String machineInfoId) {
        String mountA = "mount -a";
        try {
            RemoteShellUtils.executeCommand(mountA, mountA, 60 * 1000L, machineInfoId);
        } catch (Exception e) {
            logger.error("自动挂载异常", e);
        }
    }

    /**
     * Rewrites the whole file as its old content plus a newline and the given line. Nothing checks
     * for an existing identical entry, so repeated calls append it again.
     */
    public static void writeFstab(String machineId, String lineContent) {
        // 追加内容
        String fstab = RemoteFileUtil.read("/etc/fstab", machineId);
        if(fstab == null){
            logger.error("读取/etc/fstab失败，未写入" + machineId);
            return;
        }
        fstab += "\n" + lineContent;
        RemoteFileUtil.writeToFile("/etc/fstab", fstab, machineId);
    }

    /**
     * Throwing also blocks creating an instance through reflection.
     */
    private NfsCheckHelper() {
        // 私有构造函数防止实例化
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * nfsStatus is 1 when df shows the path on an NFS mount and 0 otherwise. nfsIp is null when no
     * server was found.
     */
    @AllArgsConstructor
    @Data
    public static class CheckMountResult {
        public int nfsStatus;
        public String nfsIp;
        public CheckAutoMountResult checkAutoMountResult;

        public CheckMountResult(int nfsStatus, String nfsIp) {
            this.nfsStatus = nfsStatus;
            this.nfsIp = nfsIp;
        }
    }

    /**
     * Returned by checkAutoMount, where lineContent is set only when exactly one fstab line
     * matched. The all-args constructor always sets both fields.
     */
    @AllArgsConstructor
    @Data
    public static class CheckAutoMountResult {
        /**
         * 1正常  0异常
         */
        private Integer autoMountStatus = 1;
        /**
         * 自动挂载配置
         */
        private String lineContent;
    }

}
