// Stand-in for the liveness SDK: with no camera, pre-detect and detect finish at once (code 1000) with an empty capture.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public class MegLiveManager {
    private static final MegLiveManager INSTANCE = new MegLiveManager();
    private String bizToken;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /** Calls back on the calling thread. */
    public void preDetect(Context context, String bizToken, PreCallback callback) {
        this.bizToken = bizToken;
        callback.onPreStart();
        callback.onPreFinish(bizToken, 1000, "SUCCESS");
    }

    /** Calls back on the calling thread with the capture it has: none. */
    public void startDetect(DetectCallback callback) {
        callback.onDetectFinish(bizToken, 1000, "SUCCESS", "");
    }
}
