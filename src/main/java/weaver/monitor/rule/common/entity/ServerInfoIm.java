package weaver.monitor.rule.common.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * im 服务（weaver-im、weaver-im-leveldb）下的一个子服务：所在目录和解析出的端口。
 * serverport（http）、serverTcpPort、serverWsPort 为逗号分隔的端口列表，nodeIds 为启动脚本中 -n 给出的节点号
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoIm {
    private String id;
    private String serverId;
    private String serverName;
    private String installPath;
    private String serverDir;
    private String serverport;
    private String serverTcpPort;
    private String serverWsPort;
    private String commandLine;
    private List<Integer> nodeIds;

    public void addServerPort(String port) {
        serverport = join(serverport, port);
    }

    public void addServerTcpPort(String port) {
        serverTcpPort = join(serverTcpPort, port);
    }

    public void addServerWsPort(String port) {
        serverWsPort = join(serverWsPort, port);
    }

    private static String join(String ports, String port) {
        return ports == null || ports.isEmpty() ? port : ports + "," + port;
    }
}
