/*
 * Immutable record of one upload progress step together with the listener to notify. toMessage
 * wraps it in a pooled Message whose obj points back to this object, so MainHandler can recover
 * every field. The tag travels along but MainHandler does not read it.
 */
package com.jalnobex.model;

import android.os.Message;

import com.jalnobex.callback.ProgressListener;

/**
 * One progress step, carried to MainHandler as a Message's obj.
 */
public class ProgressMessage {

    public final int what;
    public final ProgressListener listener;
    public final int percent;
    public final long bytesWritten;
    public final long totalBytes;
    public final boolean done;
    public final String tag;

    public ProgressMessage(int what, ProgressListener listener, int percent, long bytesWritten, long totalBytes, boolean done, String tag) {
        this.what = what;
        this.listener = listener;
        this.percent = percent;
        this.bytesWritten = bytesWritten;
        this.totalBytes = totalBytes;
        this.done = done;
        this.tag = tag;
    }

    public Message toMessage() {
        // obtain reuses a pooled Message. The result has no target, so it must still be sent
        // through a handler such as MainHandler.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = this;
        return msg;
    }
}
