// Stand-in for the maker's config-centre SDK: what every request to the config centre carries.
package com.zalmevel.framework.configcenter.sdk.client.models;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

/**
 * Address (host:port, optionally with http:// and /nacos), namespace, account and secret of the
 * config centre a request goes to.
 */
public class BaseConfigRequest {

    private ConfigCenterSecretModeEnum secretMode = ConfigCenterSecretModeEnum.MODE1;
    private String namespace;
    private String username;
    private String password;
    private String serverAddress;
    private String secretKey;

    public void setSecretMode(ConfigCenterSecretModeEnum secretMode) {
        this.secretMode = secretMode;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
