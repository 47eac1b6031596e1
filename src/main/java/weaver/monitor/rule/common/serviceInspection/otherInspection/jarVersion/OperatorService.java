/*
 * Lists the files in a server's WEB-INF/lib directory and wraps them in one ServerLibraries
 * carrying the path and a JarFileVO per file. The directory is read from the local file system
 * when the server's machine is the master monitor, and through RemoteFileUtil otherwise. Server
 * types other than E10_MICRO, the listed server names and a blank root directory give an empty
 * result. Any exception while listing also gives an empty result.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class OperatorService {


    public List<ServerLibraries> getServerLibrariesById(String serverId) {

        List<ServerLibraries> rs = new ArrayList<>();


        // The id must resolve to at least one server; only the first is used, and this lookup runs
        // outside the try, so its failures reach the caller.
        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // 只检查E10_MICRO类型的服务，并跳过网关、IM、serverless和ecode-ide等服务
        if ((!serverInfo.getServertype().equals("E10_MICRO")) || serverInfo.getServerName().equals("weaver-gateway")
                || serverInfo.getServerName().equals("weaver-open-gateway")
                || serverInfo.getServerName().equals("weaver-im-leveldb")
                || serverInfo.getServerName().equals("weaver-im")
                || "weaver-serverless".equals(serverInfo.getServerName())
                || "ecode-ide".equals(serverInfo.getServerName())) {
            return rs;
        }

        if (StringUtils.isBlank(serverInfo.getRootdir())) {
            return rs;
        }
        try {

            // Absolute path of WEB-INF/lib under the root directory; it is stored as libPath and
            // later reported as fileName by JarVersionImpl.
            String libPath = new File(serverInfo.getRootdir(), "WEB-INF/lib").getAbsolutePath();

            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                // File.list returns null when the path is not a readable directory; requireNonNull
                // then throws, the catch swallows it and the result stays empty.
                // byteCountToDisplaySize rounds down to whole units, so 1536 bytes gives "1 KB";
                // times use Hutool's yyyy-MM-dd HH:mm:ss format.
                rs.add(ServerLibraries.builder().libPath(libPath)
                        .libFiles(Arrays.stream(Objects.requireNonNull(
                                new File(libPath).list())).map(lib -> {
                            File libFile = new File(libPath, lib);
                            return JarFileVO.builder().jarName(lib)
                                    .fileSize(FileUtils.byteCountToDisplaySize(libFile.length()))
                                    .lastModifyTime(DateUtil
                                            .formatDateTime(new Date(libFile.lastModified())))
                                    .build();
                        }).collect(Collectors.toList()))
                        .build());
            } else {
                // Each remote map must supply fileName, plus fileSize and lastModifyTime
                // convertible to long (epoch milliseconds). A missing value becomes "null" through
                // String.valueOf, and that or any non-numeric value makes parseLong throw, which
                // drops the whole listing.
                rs.add(ServerLibraries.builder().libPath(libPath).libFiles(RemoteFileUtil
                                .fileDetailList(libPath, serverInfo.getMachineInfo().getId()).stream()
                                .map(lib -> JarFileVO.builder().jarName(String.valueOf(lib.get("fileName")))
                                        .fileSize(FileUtils.byteCountToDisplaySize(
                                                Long.parseLong(String.valueOf(lib.get("fileSize")))))
                                        .lastModifyTime(DateUtil.formatDateTime(new Date(
                                                Long.parseLong(String.valueOf(lib.get("lastModifyTime"))))))
                                        .build())
                                .collect(Collectors.toList()))
                        .build()
                );
            }
        } catch (Exception ex) {
            // 读取失败时返回已收集的结果
        }

        // Holds at most one entry; the listing is built in full before add, so a failure leaves it
        // empty.
        return rs;
    }

}
