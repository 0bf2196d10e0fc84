// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): the upload listener.
package com.http.callback;

import com.http.HttpInfo;
import com.jalnobex.callback.ProgressListener;

/**
 * Upload percent steps (through ProgressListener), then onSuccess on the main thread once the
 * server has answered 2xx.
 */
public abstract class ProgressCallback implements ProgressListener {

    public abstract void onSuccess(String url, HttpInfo info);
}
