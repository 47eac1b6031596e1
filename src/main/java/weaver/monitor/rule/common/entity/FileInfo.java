package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件句柄数的一次采集（表 FILEHANDLER_INFO）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo {
    private int id;
    private String infoTime;
    private int max;
    private int cur;
}
