// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): the request callback.
package com.http.callback;

import com.http.HttpInfo;

/**
 * Told of a request's outcome on the main thread: onFailure for I/O errors and non-2xx replies.
 */
public interface HttpCallback {

    void onSuccess(HttpInfo info);

    void onFailure(HttpInfo info);
}
