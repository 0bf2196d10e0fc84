/*
 * Callback for upload progress, given the percent, bytes written, total bytes and a finished flag.
 */
package com.jalnobex.callback;

/**
 * Told of each upload percent step, on the main thread.
 */
public interface ProgressListener {

    void onProgress(int percent, long bytesWritten, long totalBytes, boolean done);
}
