/*
 * A VideoView that sizes itself to the video's aspect ratio once setVideo has supplied the pixel
 * size. Until then, or when either size is zero, it measures like a plain VideoView.
 */
package com.quarilix.lianjinapp.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 按视频宽高比显示的 VideoView
 */
public class CustomVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(String url, int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        setVideoURI(Uri.parse(url));
        // The layout request comes after the size is stored, so the next onMeasure uses it.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            // 宽度占满, 高度按视频比例
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            // A 1280x720 video in a 1080-pixel-wide slot measures 1080 by 1080*720/1280 = 607, and
            // the height spec is ignored. With an UNSPECIFIED width spec, getDefaultSize falls
            // back to videoWidth.
            setMeasuredDimension(width, width * videoHeight / videoWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
