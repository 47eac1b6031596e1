package weaver.monitor.rule.common.util;

/**
 * 加密的升级包（运维平台主程序与代理的合并升级包）的解密。
 * 这种包由厂商以其密钥加密，密钥不属于本程序，这里不做解密：调用时抛出异常，调用方按包格式有误处理。
 */
public class AESUtils {

    private AESUtils() {
    }

    public static void decrypt(String source, String target) {
        throw new UnsupportedOperationException("不支持解密厂商加密的升级包：" + source);
    }
}
