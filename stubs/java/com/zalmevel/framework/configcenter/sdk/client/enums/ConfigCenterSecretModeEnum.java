// Stand-in for the maker's config-centre SDK: the secret modes a request can carry.
package com.zalmevel.framework.configcenter.sdk.client.enums;

/**
 * Secret modes of encrypted configurations. The stand-in encrypts and decrypts the same way in
 * every mode; the mode only travels with the request.
 */
public enum ConfigCenterSecretModeEnum {
    MODE1,
    MODE2,
    MODE3
}
