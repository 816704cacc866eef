package com.selvetec.krtube.support;

import android.os.Build;

import com.selvetec.krtube.net.WebParam;

import org.schabi.newpipe.extractor.downloader.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The extractor's HTTP client: plain GET requests.
 */
public class DownloaderImpl extends Downloader {
    private final SSLSocketFactory sslSocketFactory;

    private DownloaderImpl(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * @param sslSocketFactory the factory for HTTPS, or null for the defaults: TLSSocketFactoryCompat
     *                         below Android 5.0, which enables TLS 1.1 and 1.2 there, else the platform's
     */
    public static DownloaderImpl init(SSLSocketFactory sslSocketFactory) {
        if (sslSocketFactory == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                sslSocketFactory = TLSSocketFactoryCompat.getInstance();
            } catch (Exception e) {
                sslSocketFactory = null;
            }
        }
        return new DownloaderImpl(sslSocketFactory);
    }

    /**
     * Returns the body of a GET of siteUrl; throws when the request fails or the status isn't 200.
     */
    @Override
    public String download(String siteUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(siteUrl).openConnection();
        if (sslSocketFactory != null && con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
        }
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        try {
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + siteUrl);
            }
            return WebParam.read(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }
}
