/*
 * Writes bitmaps as full-quality JPEG files in the app's internal files directory, takes frames
 * and scaled thumbnails from video files, turns a bitmap into a JPEG data URI, and fits a video's
 * size to the screen width. Both save methods build a File under getFilesDir and pass it to
 * saveJpg, which does the writing and returns the absolute path. No state is kept between calls.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    // 保存到 files 目录, 返回文件路径
    public static String saveBitmapToFilesDir(Context context, String name, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), name + ".jpg");
        return saveJpg(file, bitmap);
    }

    // 保存为 jpg (视频封面), 返回文件路径
    public static String saveBitmapAsJpg(Context context, Bitmap bitmap) {
        // The name comes from the millisecond clock, so two calls in the same millisecond write
        // the same file and the second overwrites the first.
        File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".jpg");
        return saveJpg(file, bitmap);
    }

    private static String saveJpg(File file, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    // 视频第一帧
    public static Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // release runs in finally, so the retriever is freed even when setDataSource throws
            // for a bad path; getFrameAtTime with no time argument lets the retriever choose the
            // frame.
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 视频缩略图, kind 为 MediaStore.Images.Thumbnails 的类型
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap from createVideoThumbnail, so only
        // the returned scaled bitmap can be used afterwards.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static String bitmapToBase64DataUri(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP keeps the Base64 text on one line, as a data URI needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 按屏幕宽度缩放视频尺寸, 返回 [0] 高, [1] 宽
     */
    public static int[] getScaledSize(Context context, int width, int height) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Width fills the screen and height keeps the video's ratio by integer division: a
        // 1920x1080 video on a 1080-pixel screen gives 1080*1080/1920 = 607. A width of 0 throws
        // ArithmeticException.
        int scaledHeight = screenWidth * height / width;
        return new int[]{scaledHeight, screenWidth};
    }
}
