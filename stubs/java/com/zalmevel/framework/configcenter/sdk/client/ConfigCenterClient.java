// Stand-in for the maker's config-centre SDK: reads and publishes configurations over the config centre's HTTP open API (/nacos/v1/cs/configs).
package com.zalmevel.framework.configcenter.sdk.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;

/**
 * All configurations live in group DEFAULT_GROUP of the request's namespace. The account, when
 * given, is sent as the username and password parameters of each call.
 */
public class ConfigCenterClient {

    public static final String GROUP = "DEFAULT_GROUP";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private ConfigCenterClient() {
    }

    /**
     * The configuration text, or null when the dataId does not exist.
     */
    public static String getConfig(GetConfigRequest request) throws IOException, InterruptedException {
        Map<String, String> params = baseParams(request, request.getDataId());
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(configsUrl(request) + "?" + form(params)))
                .timeout(TIMEOUT).GET().build();
        HttpResponse<String> response = HTTP.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() == 404) {
            return null;
        }
        check(response, request.getDataId());
        return response.body();
    }

    public static void publishConfig(UpdateConfigRequest request) throws IOException, InterruptedException {
        publish(request, request.getDataId(), request.getConfigInfoStr());
    }

    /**
     * Publishes each configuration in turn; the first failure stops the batch.
     */
    public static void batchPublishConfig(BatchUpdateConfigRequest request) throws IOException, InterruptedException {
        if (request.getDataIdConfigStrMap() == null) {
            return;
        }
        for (Map.Entry<String, String> entry : request.getDataIdConfigStrMap().entrySet()) {
            publish(request, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Encrypts the secret values of the text, or decrypts the encrypted ones.
     */
    public static String handleSecretContent(SecretContentRequest request) {
        return request.isEncrypt()
                ? EncryptUtil.encryptContent(request.getContent(), request.getSecretKey())
                : EncryptUtil.decryptContent(request.getContent(), request.getSecretKey());
    }

    private static void publish(BaseConfigRequest request, String dataId, String content) throws IOException, InterruptedException {
        Map<String, String> params = baseParams(request, dataId);
        params.put("content", content == null ? "" : content);
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(configsUrl(request)))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(form(params), StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = HTTP.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        check(response, dataId);
        if (!"true".equals(response.body().trim())) {
            throw new IOException("发布配置" + dataId + "失败：" + response.body());
        }
    }

    private static Map<String, String> baseParams(BaseConfigRequest request, String dataId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("dataId", dataId);
        params.put("group", GROUP);
        params.put("tenant", request.getNamespace() == null ? "" : request.getNamespace());
        if (request.getUsername() != null && !request.getUsername().isEmpty()) {
            params.put("username", request.getUsername());
            params.put("password", request.getPassword() == null ? "" : request.getPassword());
        }
        return params;
    }

    private static String configsUrl(BaseConfigRequest request) throws IOException {
        String address = request.getServerAddress();
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("配置中心地址为空");
        }
        address = address.trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        if (address.endsWith("/nacos")) {
            address = address.substring(0, address.length() - "/nacos".length());
        }
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "http://" + address;
        }
        return address + "/nacos/v1/cs/configs";
    }

    private static void check(HttpResponse<String> response, String dataId) throws IOException {
        if (response.statusCode() != 200) {
            throw new IOException("配置中心返回" + response.statusCode() + "，dataId=" + dataId + "：" + response.body());
        }
    }

    private static String form(Map<String, String> params) {
        StringJoiner joiner = new StringJoiner("&");
        params.forEach((k, v) -> joiner.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return joiner.toString();
    }
}
