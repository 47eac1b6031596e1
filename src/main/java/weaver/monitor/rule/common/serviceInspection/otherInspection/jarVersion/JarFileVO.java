/*
 * Lombok data holder for one file in a library directory: its name, formatted modification time
 * and readable size, all as strings.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class JarFileVO {
    private String jarName;
    private String lastModifyTime;
    private String fileSize;
}
