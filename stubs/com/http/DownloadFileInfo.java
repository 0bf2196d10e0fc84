// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): a file to download.
package com.http;

import com.http.callback.DownloadCallback;

/**
 * A file to fetch from url and save as saveFileName in OkHttpConfig's download path.
 */
public class DownloadFileInfo {

    final String url;
    final String saveFileName;
    final DownloadCallback callback;

    public DownloadFileInfo(String url, String saveFileName, DownloadCallback callback) {
        this.url = url;
        this.saveFileName = saveFileName;
        this.callback = callback;
    }
}
