/*
 * Carries one file's content together with its FileObj metadata and an operation message, and
 * hands that content out as a stream. The content can come from a download URL, a byte array or a
 * supplied InputStream, and getInputStream chooses among them in that order each time it is
 * called. The nested miTM trust manager forwards every certificate check to the platform's default
 * X509 trust manager.
 */
package com.zalmevel.eteams.file.client.file;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件数据
 */
public class FileData implements Serializable {

    private static final long serialVersionUID = -7045228717480335797L;
    private static final Logger logger = LoggerFactory.getLogger(FileData.class);

    /**
     * Relative path prefixes, each ending in a slash, for local-disk and HDFS downloads.
     */
    public static final String localDownloadUrl = "/papi/file/local/download/"; //本地磁盘下载地址
    public static final String hdfsDownloadUrl = "/papi/file/hdfs/download/";   //hdfs下载地址
    //文件内容
    private byte[] data;
    //文件信息
    private FileObj fileObj;
    //文件操作结果信息
    private String msg;
    //文件下载链接
    private String loadUrl;

    /**
     * Fallback source returned as is when loadUrl is blank and data is null or empty; it is not
     * copied or reset, so a second read sees whatever the first left behind.
     */
    private InputStream inputStream;

    /**
     * 获取文件流，除传入的流外每次返回一个新建的流
     */
    public InputStream getInputStream() {
        // A non-blank loadUrl wins, and data is ignored whenever a URL is set. Every call opens a
        // new connection or a new stream, or returns the supplied one, which the caller must close.
        try {
            if (StringUtils.isNotBlank(loadUrl)) {
                URL url = new URL(loadUrl);
                if (loadUrl.startsWith("https")) {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    return conn.getInputStream();
                } else {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    return httpURLConnection.getInputStream();
                }
            } else {
                // With no URL and no bytes this returns the supplied stream, or null, not an empty stream.
                if (data == null || data.length == 0) {
                    return inputStream;
                } else {
                    return new ByteArrayInputStream(data);
                }
            }
        } catch (Exception e) {
            logger.error("获取文件流失败：", e);
            throw new RuntimeException("获取文件流失败: ", e);
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public FileObj getFileObj() {
        return fileObj;
    }

    public void setFileObj(FileObj fileObj) {
        this.fileObj = fileObj;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    static class miTM implements TrustManager, X509TrustManager {
        /**
         * Resolved once per instance at construction; if no trust manager is found, creating a
         * miTM throws IllegalStateException.
         */
        private final X509TrustManager delegate = platformTrustManager();

        private static X509TrustManager platformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trust store.
                tmf.init((KeyStore) null);
                // Takes the first X509TrustManager the factory offers.
                for (TrustManager t : tmf.getTrustManagers()) {
                    if (t instanceof X509TrustManager) {
                        return (X509TrustManager) t;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            delegate.checkServerTrusted(certs, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(certs, authType);
        }
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
