package weaver.monitor.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import weaver.monitor.common.RuntimeUtil;

/**
 * RSA for secret config values between the pages and the platform. The key pair lies in
 * conf/rsa (Base64, created on first use). A value that the platform's public key encrypted
 * (Base64) is decrypted; any other value is encrypted with the public key, so a secret read from
 * a file leaves the platform only encrypted and comes back decrypted.
 */
public class RsaUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static KeyPair keyPair;

    public static String doFinal(String text) {
        if (text == null) {
            return null;
        }
        KeyPair pair = getKeyPair();
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception notEncrypted) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("RSA加密失败", e);
            }
        }
    }

    private static synchronized KeyPair getKeyPair() {
        if (keyPair != null) {
            return keyPair;
        }
        File dir = new File(RuntimeUtil.getMonitorConf(), "rsa");
        File publicFile = new File(dir, "rsa_public.key");
        File privateFile = new File(dir, "rsa_private.key");
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            if (publicFile.isFile() && privateFile.isFile()) {
                keyPair = new KeyPair(
                        keyFactory.generatePublic(new X509EncodedKeySpec(readKey(publicFile))),
                        keyFactory.generatePrivate(new PKCS8EncodedKeySpec(readKey(privateFile))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair generated = generator.generateKeyPair();
                dir.mkdirs();
                Files.write(publicFile.toPath(), Base64.getEncoder().encode(generated.getPublic().getEncoded()));
                Files.write(privateFile.toPath(), Base64.getEncoder().encode(generated.getPrivate().getEncoded()));
                keyPair = generated;
            }
            return keyPair;
        } catch (Exception e) {
            throw new IllegalStateException("读取RSA密钥失败", e);
        }
    }

    private static byte[] readKey(File file) throws Exception {
        return Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
    }
}
