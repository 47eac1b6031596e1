package weaver.monitor.rule.common.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import cn.hutool.http.HttpRequest;

/**
 * Sends a file as a multipart POST, as the licence upload to the security service in a container
 * environment needs.
 */
public class HttpClientUpload {

    private static final int TIMEOUT = 60 * 1000;

    public static MultipartFile getMultipartFile(File file) throws IOException {
        return new FileContent(file.getName(), Files.readAllBytes(file.toPath()));
    }

    /**
     * Posts the file under the form field fieldName ("file" when blank), with the given headers,
     * and returns the response body.
     */
    public static String uploadFile(String url, MultipartFile file, String fieldName, Map<String, String> headerParams) throws IOException {
        HttpRequest request = HttpRequest.post(url).timeout(TIMEOUT);
        request.headerMap(headerParams, true);
        request.form(StringUtils.defaultIfBlank(fieldName, "file"), file.getBytes(), file.getOriginalFilename());
        return request.execute().body();
    }

    /**
     * 内存中的上传文件
     */
    private static class FileContent implements MultipartFile {
        private final String fileName;
        private final byte[] bytes;

        FileContent(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }

        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return fileName;
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public boolean isEmpty() {
            return bytes.length == 0;
        }

        @Override
        public long getSize() {
            return bytes.length;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            Files.write(dest.toPath(), bytes);
        }
    }
}
