// Stand-in for the maker's config-centre SDK: a request to encrypt or decrypt a configuration's text.
package com.zalmevel.framework.configcenter.sdk.client.models;

import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

public class SecretContentRequest {

    private ConfigCenterSecretModeEnum secretMode = ConfigCenterSecretModeEnum.MODE1;
    private String secretKey;
    private String content;
    /**
     * true 加密，false 解密
     */
    private boolean encrypt;

    public void setSecretMode(ConfigCenterSecretModeEnum secretMode) {
        this.secretMode = secretMode;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
