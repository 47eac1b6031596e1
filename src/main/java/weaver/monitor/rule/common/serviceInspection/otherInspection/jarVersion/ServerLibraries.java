/*
 * Lombok data holder pairing one library directory path with the file entries listed in it, built
 * by OperatorService and read by JarVersionImpl.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ServerLibraries {
    private String libPath;
    private List<JarFileVO> libFiles;
}
