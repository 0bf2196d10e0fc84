// Stand-in for the video-on-demand upload SDK's client: stores the video and cover in a local folder and reports a new video id.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class VODSVideoUploadClientImpl implements VODSVideoUploadClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private File store;

    public VODSVideoUploadClientImpl(Context context) {
        this.context = context;
    }

    /** The store is the app's files/vod-store folder: <videoId>.mp4 and <videoId>.jpg. */
    @Override
    public void init() {
        store = new File(context.getFilesDir(), "vod-store");
        store.mkdirs();
    }

    @Override
    public void release() {
    }

    /** Copies on a background thread; the callback is called on the main thread. */
    @Override
    public void uploadWithVideoAndImg(final VodSessionCreateInfo info, final VODSVideoUploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The video id is a random UUID without dashes, and the image URL is a file: URI
                // of the local copy. The SDK's client instead uploads to the cloud service and
                // reports the id and cover URL that the service assigns.
                final String videoId = UUID.randomUUID().toString().replace("-", "");
                final File cover = new File(store, videoId + ".jpg");
                try {
                    copy(info.videoPath, new File(store, videoId + ".mp4"));
                    copy(info.imagePath, cover);
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadFailed("UploadFailed", e.getMessage());
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUploadSucceed(videoId, Uri.fromFile(cover).toString());
                    }
                });
            }
        }).start();
    }

    /** The local store has no tokens that expire. */
    @Override
    public void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime) {
    }

    /** Only a file is uploaded: an empty path or a folder fails, as with the real client. */
    private static void copy(String from, File to) throws IOException {
        if (!new File(from).isFile()) {
            throw new FileNotFoundException("not a file: " + from);
        }
        Files.copy(new File(from).toPath(), to.toPath());
    }
}
