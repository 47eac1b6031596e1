package weaver.monitor.springSecrity.config;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * 运维平台用户密码的编码：MD5，32 位小写十六进制
 */
public class MD5PasswordEncoder {

    public String encode(CharSequence rawPassword) {
        return DigestUtils.md5DigestAsHex(rawPassword.toString().getBytes(StandardCharsets.UTF_8));
    }
}
