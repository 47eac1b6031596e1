package weaver.monitor.util.nginx.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * nginx 配置中 upstream 的解析与修改（下线、上线一个 server）。修改只动 upstream 中的 server 行，其余内容原样保留。
 */
public class NginxParser {

    private static final Pattern UPSTREAM = Pattern.compile("upstream\\s+([^\\s{]+)\\s*\\{([^}]*)}");

    /**
     * 一行 server 指令：缩进、地址和地址后的参数（如 weight=1 max_fails=3）
     */
    private static final Pattern SERVER = Pattern.compile("(?m)^([ \\t]*)server\\s+([^\\s;]+)([^;\\n]*);[^\\n]*(\\n|$)");

    private NginxParser() {
    }

    public static List<NginxUpstream> parseUpstreams(String conf) throws IOException {
        List<NginxUpstream> upstreams = new ArrayList<>();
        Matcher upstream = UPSTREAM.matcher(withoutComments(conf));
        while (upstream.find()) {
            List<String> servers = new ArrayList<>();
            Matcher server = SERVER.matcher(upstream.group(2));
            while (server.find()) {
                servers.add(server.group(2));
            }
            upstreams.add(new NginxUpstream(upstream.group(1), servers));
        }
        return upstreams;
    }

    /**
     * 含有任一给定地址的 upstream
     */
    public static List<NginxUpstream> findUpstream(List<NginxUpstream> upstreams, List<String> ipPorts) {
        return upstreams.stream()
                .filter(upstream -> upstream.getServers().stream().anyMatch(ipPorts::contains))
                .collect(Collectors.toList());
    }

    /**
     * 从给定的 upstream 中删去地址为 ipPort 的 server 行
     */
    public static String delNginxServerConf(String conf, List<String> upstreamNames, String ipPort) {
        return editUpstreams(conf, upstreamNames, body -> {
            StringBuilder result = new StringBuilder();
            Matcher server = SERVER.matcher(body);
            int last = 0;
            while (server.find()) {
                if (server.group(2).equals(ipPort)) {
                    result.append(body, last, server.start());
                    last = server.end();
                }
            }
            return result.append(body.substring(last)).toString();
        });
    }

    /**
     * 在给定的 upstream 的最后一个 server 之后加入地址为 ipPort 的 server 行，参数同最后一个 server
     */
    public static String addNginxServerConf(String conf, List<String> upstreamNames, String ipPort) {
        return editUpstreams(conf, upstreamNames, body -> {
            Matcher server = SERVER.matcher(body);
            int end = -1;
            String line = null;
            while (server.find()) {
                if (server.group(2).equals(ipPort)) {
                    return body;
                }
                end = server.end();
                line = server.group(1) + "server " + ipPort + server.group(3) + ";\n";
            }
            if (end < 0) {
                return body + "    server " + ipPort + ";\n";
            }
            String head = body.substring(0, end);
            return head + (head.endsWith("\n") ? "" : "\n") + line + body.substring(end);
        });
    }

    private static String editUpstreams(String conf, List<String> upstreamNames, UnaryOperator<String> editor) {
        StringBuilder result = new StringBuilder();
        Matcher upstream = UPSTREAM.matcher(conf);
        int last = 0;
        while (upstream.find()) {
            if (upstreamNames.contains(upstream.group(1)) && !isCommented(conf, upstream.start())) {
                result.append(conf, last, upstream.start(2)).append(editor.apply(upstream.group(2)));
                last = upstream.end(2);
            }
        }
        return result.append(conf.substring(last)).toString();
    }

    private static boolean isCommented(String conf, int index) {
        int lineStart = conf.lastIndexOf('\n', index) + 1;
        return conf.substring(lineStart, index).contains("#");
    }

    private static String withoutComments(String conf) throws IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new StringReader(conf))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                result.append(comment < 0 ? line : line.substring(0, comment)).append('\n');
            }
        }
        return result.toString();
    }
}
