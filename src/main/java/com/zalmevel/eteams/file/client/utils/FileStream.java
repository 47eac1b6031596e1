/*
 * Opens a read stream on a remote file from an http or https URL and later tears down the
 * connection behind it. The constructor fixes the URL. getInputStreamByUrl opens a connection of
 * the matching kind, keeps it in a field and returns its input stream. closeStream disconnects
 * whichever connections were kept, so callers must call it after reading.
 * trustAllHttpsCertificates is a separate static step: it replaces the JVM-wide default HTTPS
 * socket factory with one whose trust manager, miTM, passes every check to the platform's default
 * X509 trust manager.
 */
package com.zalmevel.eteams.file.client.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStream {
    private static final Logger logger = LoggerFactory.getLogger(FileStream.class);
    private static final String localDownloadUrl = "/papi/file/local/download/";

    /**
     * Fixed at construction and never reassigned, so the blank check in the constructor also
     * covers every later stream request.
     */
    private String loadUrl;

    /**
     * Both connection fields stay null until getInputStreamByUrl opens one, and they are kept so
     * closeStream can disconnect them later.
     */
    private HttpsURLConnection httpsURLConnection;

    private HttpURLConnection httpURLConnection;

    public FileStream(String loadUrl) {
        if (StringUtils.isBlank(loadUrl)) {
            throw new IllegalArgumentException("loadUrl is blank");
        }
        this.loadUrl = loadUrl;
    }

    /**
     * 获取文件流 如果是https则使用平台默认的证书校验
     */
    public InputStream getInputStreamByUrl() {
        if (StringUtils.isBlank(loadUrl)) {
            throw new IllegalArgumentException("loadUrl is blank");
        }
        logger.info("loadUrl={}", loadUrl);

        try {
            URL url = new URL(loadUrl);
            InputStream inputStream;
            if (loadUrl.startsWith("https")) {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                inputStream = httpsURLConnection.getInputStream();
            }else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                inputStream = httpURLConnection.getInputStream();
            }
            return inputStream;
        } catch (Exception e) {
            logger.error("获取文件流失败 getInputStreamByUrl：loadUrl={}", loadUrl, e);
            closeStream();
            throw new IllegalArgumentException("getInputStreamByUrl error: ", e);
        }
    }



    /**
     * 关闭流，应该再文件流使用完成之后调用
     */
    public void closeStream() {
        // Each disconnect has its own try, so a failure on the https connection is logged and the
        // http one is still closed. The fields are not cleared afterwards.
        try {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }catch (Exception ets) {
            logger.error("httpsURLConnection 关闭失败: ", ets);
        }

        try {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }catch (Exception et) {
            logger.error("httpURLConnection 关闭失败: ", et);
        }

    }

    private boolean isLocalUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        return url.contains(localDownloadUrl);
    }

    /**
     * This changes the default for every HttpsURLConnection created afterwards in the JVM, not
     * only this class's. The context gets null key managers and a null random source, so trust
     * decisions come from miTM alone.
     */
    public static void trustAllHttpsCertificates() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustAllCerts = new TrustManager[1];
        TrustManager tm = new miTM();
        trustAllCerts[0] = tm;
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }


    /**
     * Trust manager that looks up the platform's default X509 trust manager on each call and hands
     * client and server checks to it. Certificates are therefore judged against the JVM's default
     * trust store.
     */
    static class miTM implements TrustManager, X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            platformTrustManager().checkClientTrusted(x509Certificates, s);
        }
        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            platformTrustManager().checkServerTrusted(x509Certificates, s);
        }
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        /**
         * Builds a new factory on every call. Initialising it with a null KeyStore loads the
         * default trust store, and the first X509TrustManager it offers is returned. Factory
         * errors and finding none both become CertificateException, which the check methods
         * propagate and getAcceptedIssuers turns into an empty array.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager t : tmf.getTrustManagers()) {
                    if (t instanceof X509TrustManager) {
                        return (X509TrustManager) t;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("no X509TrustManager available");
        }
    }


}
