package weaver.monitor.rule.common.connect;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.k8s.K8s;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 在服务所在的环境中发 HTTP GET：容器化部署的服务在其 pod 内用 curl 请求（地址如 http://127.0.0.1:端口 只在 pod 内可达），
 * 其他服务由本机直接请求。
 */
public class HttpClientWithEnv {

    /**
     * 应答：code 为状态码（没有应答时为 null），content 为应答文本，error 为失败说明（2xx 时为 null）
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HttpResponse {
        private Integer code;
        private String content;
        private String error;

        public boolean isOk() {
            return code != null && code >= 200 && code < 300;
        }
    }

    /**
     * 请求服务地址 serverUrl + path
     */
    public static HttpResponse get(ServerInfo serverInfo, String path, int timeout) {
        boolean inContainer = serverInfo.getIsContainerDeploy() != null && serverInfo.getIsContainerDeploy() == 1;
        String url = serverInfo.getServerUrl() + path;
        return inContainer ? getInPod(url, serverInfo.getMachineInfo().getMachineName(), null, null, timeout) : getLocal(url, null, null, timeout);
    }

    /**
     * 带 Basic 认证（userName 为空时不认证）的请求；inContainer 为 true 时在名为 machineName 的 pod 内请求
     */
    public static HttpResponse getWithAuth(String url, String machineName, String userName, String password, int timeout, boolean inContainer) {
        return inContainer ? getInPod(url, machineName, userName, password, timeout) : getLocal(url, userName, password, timeout);
    }

    private static HttpResponse getLocal(String url, String userName, String password, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (StringUtils.isNotEmpty(userName)) {
                String token = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + token);
            }
            int code = connection.getResponseCode();
            String content = connection.getErrorStream() != null
                    ? IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8)
                    : IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            return response(code, content);
        } catch (Exception e) {
            return new HttpResponse(null, null, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpResponse getInPod(String url, String podName, String userName, String password, int timeout) {
        String auth = StringUtils.isNotEmpty(userName) ? " -u " + quote(userName + ":" + password) : "";
        String command = "curl -s -m " + Math.max(1, timeout / 1000) + auth + " -w '\\n%{http_code}' " + quote(url);
        try {
            List<String> lines = K8s.K8S_COMMON_TOOLS.doCommandInPod(command, podName, timeout + 5000L);
            String code = lines.isEmpty() ? "000" : lines.get(lines.size() - 1).trim();
            if (!code.matches("\\d{3}") || "000".equals(code)) {
                return new HttpResponse(null, null, "pod " + podName + " 内请求 " + url + " 无应答");
            }
            return response(Integer.parseInt(code), String.join("\n", lines.subList(0, lines.size() - 1)));
        } catch (Exception e) {
            return new HttpResponse(null, null, e.getMessage());
        }
    }

    private static HttpResponse response(int code, String content) {
        return new HttpResponse(code, content, code >= 200 && code < 300 ? null : "状态码" + code);
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
