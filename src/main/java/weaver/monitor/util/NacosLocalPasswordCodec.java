package weaver.monitor.util;

/**
 * The config-centre password as kept in the platform's settings (param.properties). The settings
 * hold it as entered, so the stored text is the password itself.
 */
public class NacosLocalPasswordCodec {

    private NacosLocalPasswordCodec() {
    }

    /**
     * 读取时使用的密码；null 按空串处理
     */
    public static String decodeForRead(String stored) {
        return stored == null ? "" : stored;
    }
}
