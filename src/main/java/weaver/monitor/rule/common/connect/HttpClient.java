package weaver.monitor.rule.common.connect;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 访问其他机器上的代理（平台自己的 robot 服务），以及普通的 HTTP GET/POST。
 * <p>
 * 代理协议：
 * <ul>
 * <li>地址：表 monitoragent 中该 ip 的 port，没有时为 7070。</li>
 * <li>动作：POST http://{ip}:{port}/robot/{service}/{action}，service 为插件名（e-monitor-robot-server、
 * e-monitor-robot-e10、e-monitor-robot-upgrade），请求体为参数的 JSON 对象（application/json，UTF-8）。
 * 代理执行动作后以 HTTP 200 返回 JSON 文本 {"status":1 成功 / 0 失败, "msg":说明, "data":结果}，原样交给调用方；
 * 连接失败、超时或非 200 时调用方得到 null。</li>
 * <li>校验：请求头 salt（每次随机）与 sign = sha256hex(salt + code)，code 为 monitoragent 中该代理的 code（没有时为空串）。
 * 校验不通过的代理返回 {"status":0,"message":"checkSalt error"}。</li>
 * <li>上传：POST http://{ip}:{port}/robot/e-monitor-robot-server/UPLOAD_FILE?path={目标目录}&amp;fileName={文件名}&amp;unzip={true|false}，
 * 请求体为文件内容（每个文件一次请求），代理把它存为 目标目录/文件名（unzip 为 true 时再在目标目录解压），返回同上的 JSON。</li>
 * <li>下载：POST http://{ip}:{port}/robot/e-monitor-robot-server/DOWNLOAD_FILE，请求体 {"path":源文件}，
 * 代理以 HTTP 200 返回文件内容；文件不存在等失败时返回其他状态码。</li>
 * </ul>
 * 超时参数依次为读超时（socketTimeout）与连接超时（connectTimeout），单位毫秒。
 */
public class HttpClient {
    private static final Logger logger = Logger.getLogger(HttpClient.class);

    private static final String ROBOT_SERVER = "e-monitor-robot-server";
    private static final String ROBOT_E10 = "e-monitor-robot-e10";
    private static final int DEFAULT_AGENT_PORT = 7070;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int FILE_TIMEOUT = 30 * 60 * 1000;

    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();

    static {
        CONNECTION_MANAGER.setMaxTotal(200);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(50);
    }

    /**
     * HTTP 应答：状态码与应答文本
     */
    public static class Response {
        public final int code;
        public final String entity;

        public Response(int code, String entity) {
            this.code = code;
            this.entity = entity;
        }
    }

    /**
     * 共用连接池的客户端，关闭它不关闭连接池
     */
    public static CloseableHttpClient getHttpclientPool(RequestConfig requestConfig) {
        return HttpClients.custom().setConnectionManager(CONNECTION_MANAGER).setConnectionManagerShared(true)
                .setDefaultRequestConfig(requestConfig).build();
    }

    public static String doPostSecurity(String action, String service, String ip, Map<String, ?> params) {
        return doPostSecurityByIp(action, service, ip, params, DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    public static String doPostSecurity(String action, String service, String ip, Map<String, ?> params, int socketTimeout, int connectTimeout) {
        return doPostSecurityByIp(action, service, ip, params, socketTimeout, connectTimeout);
    }

    /**
     * 向服务所在机器的代理（e-monitor-robot-e10）发送对该服务的动作
     */
    public static String doPostSecurity(String action, String serverId, Map<String, ?> params, int socketTimeout, int connectTimeout) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> ips = jdbcTemplate.queryForList("select m.ip from server_info s join machine_info m on s.machine_id=m.id where s.id=?", String.class, serverId);
        if (ips.isEmpty()) {
            logger.error("服务{}没有所在机器，无法请求代理", serverId);
            return null;
        }
        return doPostSecurityByIp(action, ROBOT_E10, ips.get(0), params, socketTimeout, connectTimeout);
    }

    /**
     * 向机器上代理的基础插件（e-monitor-robot-server）发送动作
     */
    public static String doPostSecurityByIp(String action, String ip, Map<String, ?> params, int socketTimeout, int connectTimeout) {
        return doPostSecurityByIp(action, ROBOT_SERVER, ip, params, socketTimeout, connectTimeout);
    }

    public static String doPostSecurityByIp(String action, String service, String ip, Map<String, ?> params, int socketTimeout, int connectTimeout) {
        HttpPost post = new HttpPost(agentUrl(ip, service, action));
        post.setEntity(new StringEntity(JSON.toJSONString(params == null ? Collections.emptyMap() : params), ContentType.APPLICATION_JSON));
        return agentCall(post, ip, socketTimeout, connectTimeout);
    }

    /**
     * 把本机文件逐个上传到代理机器的目录 destPath
     *
     * @return 最后一个文件的应答；某个文件失败时为该文件的应答（无应答为 null）
     */
    public static String postUpdateSecurity(String ip, boolean unzip, String destPath, List<String> files) {
        String response = null;
        for (String file : files) {
            File localFile = new File(file);
            HttpPost post = new HttpPost(agentUrl(ip, ROBOT_SERVER, "UPLOAD_FILE") + "?path=" + encode(destPath)
                    + "&fileName=" + encode(localFile.getName()) + "&unzip=" + unzip);
            post.setEntity(new FileEntity(localFile, ContentType.APPLICATION_OCTET_STREAM));
            response = agentCall(post, ip, FILE_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
            if (!parseRs(response)) {
                logger.error("上传文件{}到代理{}的{}失败：{}", file, ip, destPath, response);
                return response;
            }
        }
        return response;
    }

    /**
     * 从代理机器下载文件 remotePath，存为本机文件 localPath
     */
    public static boolean postDownLoadSecurity(String ip, String remotePath, String localPath, int socketTimeout, int connectTimeout) {
        Map<String, Object> params = new HashMap<>();
        params.put("path", remotePath);
        HttpPost post = new HttpPost(agentUrl(ip, ROBOT_SERVER, "DOWNLOAD_FILE"));
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        sign(post, ip);
        post.setConfig(requestConfig(socketTimeout, connectTimeout));
        try (CloseableHttpResponse response = getHttpclientPool(RequestConfig.DEFAULT).execute(post)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("从代理{}下载{}失败，状态码{}", ip, remotePath, response.getStatusLine().getStatusCode());
                EntityUtils.consume(response.getEntity());
                return false;
            }
            File target = new File(localPath);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            logger.error("从代理{}下载{}失败：{}", ip, remotePath, e.getMessage());
            return false;
        }
    }

    /**
     * 代理的应答是否表示成功（status 为 1）
     */
    public static boolean parseRs(String response) {
        if (StringUtils.isBlank(response)) {
            return false;
        }
        try {
            Integer status = JSONObject.parseObject(response).getInteger("status");
            return status != null && status == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getStautsForGet(String url, String charset) {
        return getStautsForGet(url, charset, DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * GET 请求的状态码，没有应答时为 0
     */
    public static int getStautsForGet(String url, String charset, int socketTimeout, int connectTimeout) {
        try {
            return execute(new HttpGet(url), charset, socketTimeout, connectTimeout).code;
        } catch (Exception e) {
            logger.warn("请求{}失败：{}", url, e.getMessage());
            return 0;
        }
    }

    /**
     * GET 请求，结果为 {"code":状态码, "content":应答文本}；没有应答时 code 为 failCode（failCode 为 null 时没有 code）
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, String failCode, int timeout) {
        Map<String, Object> result = new HashMap<>();
        try {
            Response response = execute(new HttpGet(url), charset, timeout, timeout);
            result.put("code", response.code);
            result.put("content", response.entity);
        } catch (Exception e) {
            logger.warn("请求{}失败：{}", url, e.getMessage());
            if (failCode != null) {
                result.put("code", Integer.parseInt(failCode));
            }
        }
        return result;
    }

    public static Response doGetForLicense(String url) {
        return executeOrThrow(new HttpGet(url));
    }

    /**
     * 以表单参数 POST
     */
    public static Response doPostForLicense(String url, Map<String, ?> params) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        params.forEach((key, value) -> pairs.add(new BasicNameValuePair(key, value == null ? null : String.valueOf(value))));
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return executeOrThrow(post);
    }

    private static Response executeOrThrow(HttpRequestBase request) {
        try {
            return execute(request, "utf-8", DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
        } catch (Exception e) {
            throw new RuntimeException("请求" + request.getURI() + "失败：" + e.getMessage(), e);
        }
    }

    private static Response execute(HttpRequestBase request, String charset, int socketTimeout, int connectTimeout) throws Exception {
        request.setConfig(requestConfig(socketTimeout, connectTimeout));
        try (CloseableHttpResponse response = getHttpclientPool(RequestConfig.DEFAULT).execute(request)) {
            HttpEntity entity = response.getEntity();
            String content = entity == null ? null : EntityUtils.toString(entity, charset == null ? "utf-8" : charset);
            return new Response(response.getStatusLine().getStatusCode(), content);
        }
    }

    private static String agentCall(HttpPost post, String ip, int socketTimeout, int connectTimeout) {
        sign(post, ip);
        try {
            Response response = execute(post, "utf-8", socketTimeout, connectTimeout);
            if (response.code != 200) {
                logger.error("请求代理{}失败，状态码{}：{}", post.getURI(), response.code, response.entity);
                return null;
            }
            return response.entity;
        } catch (Exception e) {
            logger.error("请求代理{}失败：{}", post.getURI(), e.getMessage());
            return null;
        }
    }

    private static String agentUrl(String ip, String service, String action) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(ip);
        Object port = agent == null ? null : agent.get("port");
        return "http://" + ip + ":" + (port == null || StringUtils.isBlank(port.toString()) ? DEFAULT_AGENT_PORT : port)
                + "/robot/" + service + "/" + action;
    }

    private static void sign(HttpRequestBase request, String ip) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(ip);
        Object code = agent == null ? null : agent.get("code");
        String salt = UUID.randomUUID().toString();
        request.setHeader("salt", salt);
        request.setHeader("sign", DigestUtils.sha256Hex(salt + (code == null ? "" : code)));
    }

    private static RequestConfig requestConfig(int socketTimeout, int connectTimeout) {
        return RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).build();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
