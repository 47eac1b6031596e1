/*
 * Validates input for writing local configuration files: a dataId that becomes a file name, and
 * text that must load as Java Properties. Each check throws IllegalArgumentException with a
 * message and, on success, returns its argument unchanged so it can be used inline.
 * requireExistingConfigFile reuses the dataId checks and adds an existence flag that the caller
 * computed.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * 本地配置文件写入接口的输入守卫。该类只做协议边界校验，不替换调用方传入的配置内容。
 */
public final class LocalConfigFileGuard {
    /**
     * Counted in Java chars, not bytes.
     */
    private static final int MAX_DATA_ID_LENGTH = 255;
    /**
     * Compared with the UTF-8 byte length, so 400,000 three-byte CJK characters (1.2 million
     * bytes) are rejected even though the char count is below the limit.
     */
    private static final int MAX_CONFIG_CONTENT_BYTES = 1024 * 1024;
    /**
     * Also covers both path separators, so a dataId can never contain a directory step.
     */
    private static final String PORTABLE_INVALID_FILE_NAME_CHARS = "<>:\"/\\|?*";

    private LocalConfigFileGuard() {
    }

    /**
     * 校验dataId使用统一的跨平台文件名协议。
     *
     * <p>dataId直接作为本地配置文件名使用，因此该方法除了拒绝空值、纯点号、
     * 尾部点或空格和控制字符外，还拒绝路径分隔、NTFS保留字符和Windows保留设备名。</p>
     */
    public static String requireSafeDataId(String dataId) {
        if (dataId == null || dataId.trim().isEmpty()) {
            throw new IllegalArgumentException("dataId不能为空");
        }
        // Rejects leading or trailing whitespace instead of trimming it, so " app.properties"
        // fails even though it would trim to a valid name.
        if (!dataId.equals(dataId.trim())) {
            throw new IllegalArgumentException("dataId不能包含首尾空白");
        }
        if (dataId.length() > MAX_DATA_ID_LENGTH) {
            throw new IllegalArgumentException("dataId长度不能超过" + MAX_DATA_ID_LENGTH);
        }
        if (".".equals(dataId) || "..".equals(dataId)) {
            throw new IllegalArgumentException("dataId必须是配置文件名");
        }
        if (dataId.endsWith(".") || dataId.endsWith(" ")) {
            throw new IllegalArgumentException("dataId不能以点或空格结尾");
        }
        if (isWindowsReservedDeviceName(dataId)) {
            throw new IllegalArgumentException("dataId不能使用系统保留文件名");
        }
        for (int index = 0; index < dataId.length(); index++) {
            char current = dataId.charAt(index);
            if (Character.isISOControl(current)
                    || PORTABLE_INVALID_FILE_NAME_CHARS.indexOf(current) >= 0) {
                throw new IllegalArgumentException("dataId包含非法文件名字符");
            }
        }
        return dataId;
    }

    private static boolean isWindowsReservedDeviceName(String dataId) {
        // Only the part before the first dot is checked: "nul.txt" and "com1.a.b" give the bases
        // "NUL" and "COM1".
        int extensionIndex = dataId.indexOf('.');
        String baseName = (extensionIndex < 0 ? dataId : dataId.substring(0, extensionIndex))
                .toUpperCase(Locale.ROOT);
        if ("CON".equals(baseName) || "PRN".equals(baseName)
                || "AUX".equals(baseName) || "NUL".equals(baseName)) {
            return true;
        }
        // COM and LPT names have exactly four characters, so "COM10" (length 5) and "COM0" (suffix
        // outside 1–9) are allowed.
        if (baseName.length() != 4) {
            return false;
        }
        char suffix = baseName.charAt(3);
        return suffix >= '1' && suffix <= '9'
                && (baseName.startsWith("COM") || baseName.startsWith("LPT"));
    }

    /**
     * 校验配置文本可以由Java Properties解析。使用Reader读取而不改写内容，既能发现
     * 无法解码的Unicode转义，也保留调用方的大小写、换行和前导空白语义。
     */
    public static String requireSafePropertiesContent(String content) {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("配置内容不能为空");
        }
        // The size is checked before parsing, so very large input fails before a Properties object
        // is built.
        if (content.getBytes(StandardCharsets.UTF_8).length > MAX_CONFIG_CONTENT_BYTES) {
            throw new IllegalArgumentException("配置内容不能超过1 MiB");
        }
        if (content.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("配置内容不能包含NUL字符");
        }
        Properties properties = new Properties();
        try (StringReader reader = new StringReader(content)) {
            properties.load(reader);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("配置内容不是合法的Properties格式", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException("配置内容读取失败", exception);
        }
        // Text that loads but defines no key, such as only '#' comment lines, is rejected.
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("配置内容至少需要一个属性");
        }
        return content;
    }

    /**
     * 校验dataId，并使用调用方已获取的文件存在性确认目标配置文件存在。
     */
    public static String requireExistingConfigFile(String dataId, boolean exists) {
        // The name is validated before the existence flag, so an invalid dataId reports the name
        // error even when exists is false.
        requireSafeDataId(dataId);
        if (!exists) {
            throw new IllegalArgumentException("配置文件不存在: " + dataId);
        }
        return dataId;
    }
}
