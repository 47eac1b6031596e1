/*
 * Moves files over HTTP. downloadFile fetches a URL into a local directory and can push progress
 * to a web page over WebSocket. uploadFile posts a local file as multipart form data to a fixed
 * path on a given host and port. The two methods share no state, and main only runs a sample
 * upload.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.CreateLogWebSocketDTO;
import weaver.monitor.websocket.WebSocketSender;

public class HttpDownloadUtil {

    protected static final Logger logger = Logger.getLogger(HttpDownloadUtil.class);

    /**
     * 下载文件
     *
     * @param fileUrl   文件URL
     * @param saveDir   保存目录
     * @param targetPage 推送下载进度的目标页面，为空时不推送
     * @return 文件名
     */
    public static String downloadFile(String fileUrl, String saveDir, String targetPage) {
        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL returns null without opening any connection.
            return null;
        }
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            httpConn.setRequestMethod("GET");
            // Both timeouts are 5 seconds, and the read timeout applies to each blocking read
            // rather than to the whole transfer.
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(5000);

            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";
                String urlString = url.toString();
                // The saved name is the URL text after its last slash, e.g. ".../pkg/app.zip" is
                // saved as app.zip.
                int index = urlString.lastIndexOf("/");
                if (index > -1) {
                    fileName = urlString.substring(index + 1);
                }
                httpConn.getHeaderField("Content-Disposition");
                httpConn.getContentType();
                int contentLength = httpConn.getContentLength();
                long bytesCopied = 0;
                int flage = 0;
                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();
                // saveDir is joined by plain concatenation, so it must end with a separator;
                // missing parent directories are created.
                String saveFilePath = saveDir + fileName;

                // opens an output stream to save into file
                File dest = new File(saveFilePath);
                if (!dest.getParentFile().exists()){
                    dest.getParentFile().mkdirs();
                }
                FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Progress is computed only when a target page is given. It is sent on every
                    // tenth read of up to 4096 bytes, as the fraction bytesCopied/contentLength
                    // with finish 0.
                    if (!StringUtils.isEmpty(targetPage)) {
                        bytesCopied += bytesRead;
                        double progress = (double) bytesCopied / contentLength;
                        if (++flage == 10) {
                            new WebSocketSender().send(CreateLogWebSocketDTO.builder()
                                    .progress(progress)
                                    .finish(0)
                                    .build(), targetPage);
                            flage = 0;
                        }
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();

                System.out.println("文件已下载到 " + saveFilePath);
                // Success returns only the file name, not the full saved path.
                return fileName;
            } else {
                // Any status other than 200 is logged and falls through to the null return below.
                logger.info("定时版本升级，获取版本文件失败" + responseCode);
            }
        } catch (Exception e) {
            // Every IOException during the transfer, including read timeouts and failed writes,
            // becomes a BaseException with code 500 and a disk-space message. Other exceptions are
            // swallowed and end in null.
            if (e instanceof IOException){
                throw new BaseException("500", "磁盘空间不足请清理后重试");
            }
        } finally {
            httpConn.disconnect();
        }
        logger.info("定时版本升级，获取版本文件失败");
        return null;
    }

    /**
     * 上传文件
     * @param ip 目标机器IP
     * @param port 目标机器端口
     * @param directory 文件所在目录
     * @param filename 上传文件名
     */
    public static void uploadFile(String ip, int port, String directory, String filename) throws IOException {
        // 构建完整的文件路径
        Path path = Paths.get(directory, filename);
        File file = path.toFile();

        // 检查文件是否存在
        if (!file.exists() || !file.isFile()) {
            // A missing path or a directory is rejected before any connection is made.
            throw new IOException("上传文件不存在: " + file.getAbsolutePath());
        }

        // 创建自定义超时配置
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(600_000) // 600秒 = 10分钟
                .setSocketTimeout(600_000)   // 600秒 = 10分钟
                .build();

        // 使用 HttpClient 工具类获取配置好的客户端
        CloseableHttpClient httpClient = HttpClient.getHttpclientPool(requestConfig);

        // 构建上传地址
        String uploadUrl = "http://" + ip + ":" + port + "/cu/uploadFile/updateMasterAndAgentPackage.json";

        // Setting the config on the request as well makes the 600,000 ms connect and socket
        // timeouts apply to this call.
        HttpPost uploadRequest = new HttpPost(uploadUrl);
        uploadRequest.setConfig(requestConfig);

        // 创建 InputStream
        try (FileInputStream fis = new FileInputStream(file)) {
            // BROWSER_COMPATIBLE mode writes part headers the way browsers do. The file is
            // streamed from fis under the field name "file" with the given filename.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // 使用 addBinaryBody 添加文件流
            builder.addBinaryBody(
                    "file",
                    fis,
                    ContentType.APPLICATION_OCTET_STREAM,
                    filename
            );

            HttpEntity multipart = builder.build();
            uploadRequest.setEntity(multipart);

            // 执行请求
            try (CloseableHttpResponse response = httpClient.execute(uploadRequest)) {
                // 检查响应
                int statusCode = response.getStatusLine().getStatusCode();
                // Consuming the body releases the pooled connection before the status is checked.
                EntityUtils.consume(response.getEntity());

                // A non-200 status is raised as an IOException. The try blocks close the response
                // and the file stream either way.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("上传文件失败，响应码: " + statusCode);
                }
            }
        }
    }


    /**
     * Sends a sample file through uploadFile and prints any IOException.
     */
    public static void main(String[] args) {
        // 示例调用
        String ip = "127.0.0.1"; // 目标机器IP
        int port = 8080;        // 目标机器端口
        String directory = "D:\\E10-prod\\dev"; // 文件所在目录
        String filename = "e-monitor-robot-update1.0.12.zip"; // 要上传的文件名

        try {
            uploadFile(ip, port, directory, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
