package weaver.monitor.rsa;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 读写文本与密钥时所用的字符集。
 */
public final class Charsets {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
