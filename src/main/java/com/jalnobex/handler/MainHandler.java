/*
 * Delivers progress steps on the main thread. A lazily created singleton bound to the main Looper
 * takes each ProgressMessage from a Message's obj and calls its listener with the stored values.
 * Messages whose obj is anything else are ignored, and the Message's what is never read.
 */
package com.jalnobex.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnobex.model.ProgressMessage;

/**
 * Handler on the main looper: calls the listener of each ProgressMessage there.
 */
public class MainHandler extends Handler {

    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof ProgressMessage) {
            ProgressMessage m = (ProgressMessage) msg.obj;
            m.listener.onProgress(m.percent, m.bytesWritten, m.totalBytes, m.done);
        }
    }
}
