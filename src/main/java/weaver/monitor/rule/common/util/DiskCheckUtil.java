/*
 * Measures how fast a disk can write, stores the measurement together with an identifier of the
 * physical disk, and later judges that record against the 20 MB/s threshold. performDiskCheck does
 * one of two things: it runs dd on Linux or winsat on any other OS on this machine, or it asks the
 * target host over HTTP to run the test. Both paths end in saveResult, which writes JSON to the
 * per-IP file from DiskCheckConfig. checkDiskCompliance reads that file back and judges the stored
 * speed only if the disk identifier measured now equals the stored one. A saved run of
 * performDiskCheck must therefore exist before it can ever report a problem.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.UtilShell;

/**
 * 磁盘性能检测工具类
 * 支持 Linux (dd命令) 和 Windows (winsat命令)
 * 使用 OSHI 获取磁盘硬件标识
 */
public class DiskCheckUtil {

    /** 默认磁盘写入速度阈值 (MB/s) - ES 要求至少 20MB/s */
    private static final double DISK_SPEED_THRESHOLD_MBPS = 20.0;

    /** 测试文件名 */
    private static final String TEST_FILE_NAME = ".emonitor_disk_test.dd";

    /** 日期格式化 */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** dd命令输出正则: 匹配 "x.xx MB/s" 或 "x.xx GB/s" 或 "x.xx KB/s" */
    private static final Pattern DD_SPEED_PATTERN = Pattern.compile("([0-9]+\\.?[0-9]*)\\s+(MB|GB|KB)/s");

    /** winsat输出正则: 匹配 "Write ... x.xx MB/s" 形式 */
    private static final Pattern WINSAT_WRITE_PATTERN = Pattern.compile("Write.*?(\\d+\\.?\\d*)\\s+MB/s");

    /**
     * 磁盘检测结果
     */
    @Data
    public static class DiskCheckResult {
        /** 写入速度 (MB/s) */
        private double writeSpeedMBps;

        /** 磁盘硬件标识 (磁盘序列号或其他有意义的标识) */
        private String hardwareId;

        /** 检测时间戳 */
        private String timestamp;

        /** 检测路径 */
        private String mountPoint;

        /** 操作系统类型 */
        private String osType;
    }

    /**
     * 执行磁盘性能检测 (本地或远程)
     *
     * @param ip 目标IP
     * @param esInstallPath ES安装路径 (用于确定检测哪个磁盘)
     * @return 检测结果 (失败时返回null)
     */
    public static DiskCheckResult performDiskCheck(String ip, String esInstallPath) {
        // A true result from IPUtil.decideIp leads to the test on this machine, false to the HTTP
        // call to the host at ip; both branches save what they get under ip.
        if (IPUtil.decideIp(ip)) {
            return doLocalDiskCheck(ip, esInstallPath);
        } else {
            return doRemoteDiskCheck(ip, esInstallPath);
        }
    }

    /**
     * 根据已保存的检测结果判定磁盘是否达标
     *
     * @param ip 目标IP
     * @param esInstallPath ES安装路径
     * @return 不达标时返回原因, 达标、无历史数据或硬件已变更时返回 null
     */
    public static String checkDiskCompliance(String ip, String esInstallPath) {
        // 1. 先尝试读取已保存的检测结果
        String filePath = DiskCheckConfig.getDiskCheckFilePath(ip);
        // Every early null here means "nothing to report", not "passed": a missing file, blank
        // content, or a record without a hardware id all end the same way.
        if (!FileUtil.exist(filePath)) {
            return null; // 无历史数据
        }

        String content = FileUtil.readUtf8String(filePath);
        if (StrUtil.isBlank(content)) {
            return null;
        }

        DiskCheckResult savedResult = JSONUtil.toBean(content, DiskCheckResult.class);
        if (savedResult == null || StrUtil.isBlank(savedResult.getHardwareId())) {
            return null;
        }

        // 2. 获取当前磁盘硬件标识进行比对
        String currentHardwareId;
        // Local IPs are identified with OSHI here and other IPs by asking the host, mirroring how
        // performDiskCheck chose where to measure.
        if (IPUtil.decideIp(ip)) {
            currentHardwareId = getHardwareIdByPath(esInstallPath);
        } else {
            currentHardwareId = getRemoteDiskHardwareId(ip, esInstallPath);
        }

        // 3. 比对硬件标识
        if (currentHardwareId == null || !currentHardwareId.equals(savedResult.getHardwareId())) {
            // A null current id or any mismatch makes the stored speed irrelevant, so no verdict
            // is given until a new test is saved for this disk.
            return null; // 硬件已变更
        }

        // 4. 硬件一致，检查保存的检测结果是否达标 (>= 阈值)
        if (savedResult.getWriteSpeedMBps() >= DISK_SPEED_THRESHOLD_MBPS) {
            return null; // 达标
        }

        // 5. 不达标，返回具体原因
        return String.format("当前服务器磁盘写入速度 %.1fMB/s，低于 ES 要求的 %.0fMB/s，可能影响 ES 运行性能",
                savedResult.getWriteSpeedMBps(), DISK_SPEED_THRESHOLD_MBPS);
    }

    /**
     * 获取远程磁盘硬件标识
     */
    private static String getRemoteDiskHardwareId(String ip, String esInstallPath) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("esInstallPath", esInstallPath);
        // Asks the host's getDiskHardwareId action for the id of the disk holding esInstallPath. A
        // reply counts only when its status field is 1, and the id is then the data string.
        String response = HttpClient.doPostSecurity("getDiskHardwareId", "e-monitor-robot-server", ip, paramMap,
                15000, 15000);
        if (StrUtil.isBlank(response)) {
            return null;
        }
        try {
            cn.hutool.json.JSONObject json = JSONUtil.parseObj(response);
            Integer status = json.getInt("status");
            if (status != null && status == 1) {
                return json.getStr("data");
            }
        } catch (Exception e) {
            // Unparseable JSON is printed and treated like no answer, which makes
            // checkDiskCompliance return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 本地磁盘检测
     */
    private static DiskCheckResult doLocalDiskCheck(String ip, String esInstallPath) {
        DiskCheckResult result = new DiskCheckResult();
        result.setTimestamp(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // osType records "windows" for every non-Linux OS, which matches the else branch below
        // that always uses winsat.
        result.setOsType(SystemUtils.IS_OS_LINUX ? "linux" : "windows");

        double writeSpeedMBps;

        if (SystemUtils.IS_OS_LINUX) {
            // Linux: 使用 dd 命令测试写入速度
            String mountPoint = OshiUtil.findMountPoint(esInstallPath);
            // When OshiUtil finds no mount point for the install path, the dd test file is written
            // under /tmp instead.
            if (StrUtil.isBlank(mountPoint)) {
                mountPoint = "/tmp"; // 默认使用 /tmp
            }
            result.setMountPoint(mountPoint);
            writeSpeedMBps = doLinuxDiskCheck(mountPoint);
        } else {
            // Windows: 使用 winsat 命令测试磁盘性能
            String mountPoint = parseWindowsDrive(esInstallPath);
            // A blank or relative install path yields no drive letter, so drive C is tested. The
            // stored mountPoint then reads like "d:\" for drive d.
            if (StrUtil.isBlank(mountPoint)) {
                mountPoint = "C";
            }
            result.setMountPoint(mountPoint + ":\\");
            writeSpeedMBps = doWindowsDiskCheck(mountPoint);
        }

        // Both the dd and winsat parsers return -1 when no speed was found, and that case is
        // neither saved nor returned.
        if (writeSpeedMBps < 0) {
            return null; // 检测失败
        }

        result.setWriteSpeedMBps(writeSpeedMBps);

        // 获取磁盘硬件标识 (使用 OSHI)
        String hardwareId = getHardwareIdByPath(esInstallPath);
        // The id is derived from esInstallPath, not from the tested mount point, and may be null.
        // A null id is still saved, and checkDiskCompliance then ignores that record.
        result.setHardwareId(hardwareId);

        // 保存结果
        saveResult(ip, result);
        return result;
    }

    /**
     * 远程磁盘检测 (通过 HTTP 调用远程机器上的 robot-server)
     */
    private static DiskCheckResult doRemoteDiskCheck(String ip, String esInstallPath) {
        Map<String, Object> paramMap = new HashMap<>();
        // The host receives its own ip plus the install path. A usable reply has status 1 and a
        // data object holding the five DiskCheckResult fields.
        paramMap.put("ip", ip);
        paramMap.put("esInstallPath", esInstallPath);

        // 磁盘检测耗时较长，超时设置为30分钟
        String response = HttpClient.doPostSecurity("diskPerformanceCheck", "e-monitor-robot-server", ip, paramMap,
                1800000, 15000);
        // A blank reply counts as failure and nothing is saved.
        if (StrUtil.isBlank(response)) {
            return null;
        }

        try {
            cn.hutool.json.JSONObject json = JSONUtil.parseObj(response);
            Integer status = json.getInt("status");
            if (status == null || status != 1) {
                return null;
            }

            cn.hutool.json.JSONObject data = json.getJSONObject("data");
            if (data == null) {
                return null;
            }

            DiskCheckResult result = new DiskCheckResult();
            result.setWriteSpeedMBps(data.getDouble("writeSpeedMBps"));
            result.setHardwareId(data.getStr("hardwareId"));
            result.setTimestamp(data.getStr("timestamp"));
            result.setMountPoint(data.getStr("mountPoint"));
            result.setOsType(data.getStr("osType"));

            // 保存结果
            saveResult(ip, result);
            // The remote result is saved on this side under ip, so later compliance checks for
            // that host read it from here.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linux 环境下执行磁盘检测
     * 使用 dd 命令测试写入速度
     * 输出示例: 64000+0 records in
     *         64000+0 records out
     *         1048576000 bytes (1.0 GB) copied, 12.345678 s, 85.0 MB/s
     */
    private static double doLinuxDiskCheck(String mountPoint) {
        // 测试命令: 写入 1GB 数据 (64000 * 16k = 1GB)
        String testFile = mountPoint + "/" + TEST_FILE_NAME;
        // 16k blocks times 64000 gives 1,048,576,000 bytes. oflag=dsync makes dd sync every write,
        // so the rate reflects the device rather than the page cache, and the file is placed
        // inside the tested mount point so it lands on that filesystem.
        String cmd = String.format("dd bs=16k count=64000 if=/dev/zero of=%s oflag=dsync", testFile);

        String output = UtilShell.getInstance().doLinuxShell_java(cmd, "diskCheck");

        // 解析输出
        double speed = parseDdOutput(output);

        // 清理测试文件
        FileUtil.del(testFile);

        // The test file has already been deleted at this point, whether or not a speed was parsed.
        return speed;
    }

    /**
     * Windows 环境下执行磁盘检测
     * 使用 winsat 命令测试磁盘性能
     */
    private static double doWindowsDiskCheck(String drive) {
        // winsat disk -drive C -ran -write -v
        // -ran: 随机写入测试
        // -write: 只测试写入
        // -v: 详细输出
        String cmd = String.format("winsat disk -drive %s -ran -write -v", drive);

        // winsat 执行需要较长时间
        String output = UtilShell.getInstance().doWindowsBatHasResponse(cmd, 300000, "diskCheck");

        // 解析输出
        return parseWinsatOutput(output);
    }

    /**
     * 解析 dd 命令输出
     * 取所有速度值 (MB/s, GB/s 或 KB/s) 中的最大值
     */
    private static double parseDdOutput(String output) {
        // Blank output yields -1, the failure value that doLocalDiskCheck checks for.
        if (StrUtil.isBlank(output)) {
            return -1;
        }

        // The pattern needs a space followed by a unit and "/s", so the "(1.0 GB)" size in dd's
        // summary is skipped and only the rate matches.
        Matcher matcher = DD_SPEED_PATTERN.matcher(output);
        double speedMBps = -1;

        // 遍历所有匹配项，保留最大速度
        while (matcher.find()) {
            double value = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);

            // 转换为 MB/s
            switch (unit) {
                // Units convert with a factor of 1024: "1.2 GB/s" becomes 1228.8 MB/s and "512
                // KB/s" becomes 0.5 MB/s.
                case "GB":
                    value *= 1024;
                    break;
                case "KB":
                    value /= 1024;
                    break;
                case "MB":
                default:
                    // 已经是 MB/s
                    break;
            }
            // If several rates appear in the output the largest is kept; if none appears, -1
            // remains.
            if (value > speedMBps) {
                speedMBps = value;
            }
        }

        return speedMBps;
    }

    /**
     * 解析 winsat 命令输出
     * 找 "Write" 相关的 "x.xx MB/s" 模式
     */
    private static double parseWinsatOutput(String output) {
        if (StrUtil.isBlank(output)) {
            return -1;
        }

        // 找包含 Write 的行
        Matcher matcher = WINSAT_WRITE_PATTERN.matcher(output);

        // Only the first match counts. Because . does not cross line ends here, "Write" and the
        // MB/s figure must sit on one line; a line ending in "Write 45.67 MB/s" yields 45.67.
        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }

        return -1;
    }

    /**
     * 从路径解析 Windows 驱动器字母 (小写)
     * 例如: "D:\\e-monitor\\es" -> "d"
     */
    private static String parseWindowsDrive(String path) {
        if (StrUtil.isBlank(path)) {
            return null;
        }

        // 使用 NIO Path 解析
        Path p = Paths.get(path);
        // Paths.get follows the running platform's rules: on Windows "D:\data\es" has root "D:\",
        // while a relative path has no root and returns null here.
        Path root = p.getRoot();

        if (root == null) {
            return null;
        }

        String rootStr = root.toString();
        // 去掉末尾的反斜杠
        if (rootStr.length() >= 1 && rootStr.charAt(rootStr.length() - 1) == '\\') {
            rootStr = rootStr.substring(0, rootStr.length() - 1);
        }

        // 获取第一个字符 (驱动器字母)
        if (rootStr.length() >= 1) {
            return rootStr.substring(0, 1).toLowerCase();
        }

        return null;
    }

    /**
     * 通过路径获取磁盘硬件标识
     * 使用 OSHI 获取磁盘序列号
     * 如果序列号不可用，使用磁盘名称 + 型号 + 容量作为标识
     */
    private static String getHardwareIdByPath(String path) {
        try {
            // 1. 通过 OshiUtil 获取路径对应的挂载点
            String mountPoint = OshiUtil.findMountPoint(path);
            // The "/" fallback matches only a file store mounted at root; if none matches, no
            // device is found and null is returned.
            if (StrUtil.isBlank(mountPoint)) {
                // OshiUtil 找不到挂载点时，使用默认值
                mountPoint = "/";
            }

            // 2. 使用 OSHI 获取文件系统和磁盘信息
            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem os = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();

            // 3. 找到挂载点对应的设备
            String deviceName = null;
            List<OSFileStore> fileStores = os.getFileSystem().getFileStores();
            // The first file store whose mount equals the mount point exactly supplies the device
            // name.
            for (OSFileStore fs : fileStores) {
                if (mountPoint.equals(fs.getMount())) {
                    deviceName = fs.getName();
                    break;
                }
            }

            if (StrUtil.isBlank(deviceName)) {
                return null;
            }

            // 提取基础磁盘名称（去掉末尾的分区号数字）
            // /dev/sda1 -> /dev/sda
            String baseDevice = deviceName;
            if (SystemUtils.IS_OS_LINUX && deviceName.startsWith("/dev/")) {
                // Only trailing digits are dropped, e.g. /dev/sda1 becomes /dev/sda, and only for
                // /dev/ names on Linux.
                baseDevice = deviceName.replaceAll("\\d+$", "");
            }

            // 4. 在所有磁盘中找到匹配的磁盘
            List<HWDiskStore> diskStores = hardware.getDiskStores();
            for (HWDiskStore disk : diskStores) {
                String diskName = disk.getName();

                // 匹配磁盘名称 (设备名可能是分区如 /dev/sda1，OSHI 磁盘名是 /dev/sda)
                if (diskName.equals(deviceName) || diskName.equals(baseDevice) ||
                        deviceName.contains(diskName) || diskName.contains(baseDevice)) {
                    // Disks are tried in OSHI's list order and the first one passing any of the
                    // four tests wins. The contains tests let a partition name match its parent
                    // disk's name.
                    return buildHardwareId(disk);
                }
            }

            // 5. 如果没找到匹配，返回第一个磁盘的标识
            if (!diskStores.isEmpty()) {
                // With no matching disk, the first disk OSHI lists supplies the id.
                return buildHardwareId(diskStores.get(0));
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any OSHI error is printed and reported as a null id.
            return null;
        }
    }

    /**
     * 构建磁盘硬件标识
     * 优先使用序列号，如果序列号不可用则使用磁盘名称 + 型号 + 容量
     */
    private static String buildHardwareId(HWDiskStore disk) {
        String serial = disk.getSerial();
        // A null serial is treated as empty, so the checks below need no null test.
        String trimmed = serial == null ? "" : serial.trim();

        // 过滤无效的序列号: 空、unknown、长度不小于 10 的纯 0/1 串
        boolean serialValid = StrUtil.isNotBlank(trimmed)
                && !"unknown".equalsIgnoreCase(trimmed)
                && (!trimmed.matches("^[01]+$") || trimmed.length() < 10);

        // Examples: a 10-character serial made only of 0s and 1s is rejected, a 4-character one
        // like "1010" is kept, and "Unknown" in any letter case is rejected.
        if (serialValid) {
            return trimmed;
        }

        // 序列号不可用，使用 磁盘名称_型号_容量 作为标识
        String name = disk.getName();
        String model = disk.getModel();
        // The fallback joins name, model and size in bytes with underscores, e.g.
        // "/dev/sda_ModelX_1000204886016".
        long size = disk.getSize();

        // 组合成唯一标识
        return name + "_" + model + "_" + size;
    }

    /**
     * 保存检测结果到文件
     */
    private static void saveResult(String ip, DiskCheckResult result) {
        // A null ip or result writes nothing. Otherwise the JSON replaces whatever earlier result
        // the per-IP file held.
        if (result == null || ip == null) {
            return;
        }

        String filePath = DiskCheckConfig.getDiskCheckFilePath(ip);
        String json = JSONUtil.toJsonStr(result);
        FileUtil.writeUtf8String(json, filePath);
    }

}
