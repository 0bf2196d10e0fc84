// Stand-in for the video editing SDK's setup: nothing to set up.
package com.lansosdk.videoeditor;

import android.content.Context;

public class LanSoEditor {
    public static void initSDK(Context context) {
    }
}
