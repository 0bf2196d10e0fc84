/*
 * Routes first opens to GuideActivity and otherwise posts message 1 to its handler, which after
 * 3000 ms opens ShortVideoActivity and finishes this screen.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.VersionUtils;

/**
 * 欢迎页
 */
public class WelcomeActivity extends HygBaseActivity {
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity; only what == 1 is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startActivity(new Intent(WelcomeActivity.this, ShortVideoActivity.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        // When the launcher brings an existing task to the front, this instance finishes at once,
        // so the splash and its timer do not run a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        int currentVersion = VersionUtils.getVersionCode(this);
        boolean isFirstOpen = true;
        // The stored first_open flag is used only when the saved apk_version equals the current
        // version code; a saved 3 with a current 4, or a version code of 0, counts as a first
        // open.
        if (currentVersion > 0 && SpUtils.getInt(this, "apk_version", 0) == currentVersion) {
            isFirstOpen = SpUtils.getBoolean(this, "first_open", true);
        }
        if (isFirstOpen) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        handler.sendEmptyMessageDelayed(1, 3000L);

    }

    @Override
    protected void onDestroy() {
        // Leaving within the 3 s drops message 1, so the video screen does not open afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
