// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): its global settings.
package com.http;

import android.app.Application;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Settings for every HttpUtil request; apply() makes the shared OkHttpClient from them. The cache
 * and log settings are taken but not used (the app turns both off).
 */
public class OkHttpConfig {

    private static OkHttpClient client;
    static String downloadPath;
    static Charset charset = Charset.forName("UTF-8");

    private int connectTimeout = 10;
    private int readTimeout = 10;
    private int writeTimeout = 10;
    private boolean cookieEnabled;
    private boolean retryOnFailure = true;
    private String path;
    private String charsetName = "UTF-8";

    public static OkHttpConfig with(Application application) {
        return new OkHttpConfig();
    }

    public OkHttpConfig setConnectTimeout(int seconds) {
        connectTimeout = seconds;
        return this;
    }

    public OkHttpConfig setReadTimeout(int seconds) {
        readTimeout = seconds;
        return this;
    }

    public OkHttpConfig setWriteTimeout(int seconds) {
        writeTimeout = seconds;
        return this;
    }

    public OkHttpConfig setCacheSize(int bytes) {
        return this;
    }

    public OkHttpConfig setCacheTime(int time) {
        return this;
    }

    public OkHttpConfig setLogTag(String tag) {
        return this;
    }

    public OkHttpConfig setDiskCacheEnabled(boolean enabled) {
        return this;
    }

    public OkHttpConfig setCookieEnabled(boolean enabled) {
        cookieEnabled = enabled;
        return this;
    }

    public OkHttpConfig setRetryOnFailure(boolean retry) {
        retryOnFailure = retry;
        return this;
    }

    public OkHttpConfig setLogEnabled(boolean enabled) {
        return this;
    }

    public OkHttpConfig setCacheDir(File dir) {
        return this;
    }

    public OkHttpConfig setDownloadPath(String path) {
        this.path = path;
        return this;
    }

    public OkHttpConfig setCharset(String charset) {
        charsetName = charset;
        return this;
    }

    public OkHttpConfig setFileCharset(String charset) {
        return this;
    }

    public void apply() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(retryOnFailure);
        if (cookieEnabled) {
            builder.cookieJar(new MemoryCookieJar());
        }
        client = builder.build();
        downloadPath = path;
        charset = Charset.forName(charsetName);
    }

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Keeps cookies in memory for as long as the process lives. */
    private static class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
            for (Cookie cookie : received) {
                Iterator<Cookie> it = cookies.iterator();
                while (it.hasNext()) {
                    Cookie old = it.next();
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                            && old.path().equals(cookie.path())) {
                        it.remove();
                    }
                }
                cookies.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies) {
                if (cookie.expiresAt() > now && cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }
}
