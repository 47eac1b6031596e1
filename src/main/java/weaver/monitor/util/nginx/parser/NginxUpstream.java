package weaver.monitor.util.nginx.parser;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * nginx 配置中的一个 upstream：名称和其中各 server 的地址（ip:port）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NginxUpstream {
    private String name;
    private List<String> servers = new ArrayList<>();
}
