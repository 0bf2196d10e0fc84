// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): the download callback.
package com.http.callback;

import com.http.HttpInfo;

/**
 * Told on the main thread when a download ends; info.isSuccessful() tells how, and on success
 * info.getResponseText() is the saved file's path.
 */
public interface DownloadCallback {

    void onFinish(String fileName, HttpInfo info);
}
