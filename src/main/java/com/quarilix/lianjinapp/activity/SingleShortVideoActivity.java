/*
 * Keeps one flag, videoPending, that stays true until the detail response has filled the views;
 * onResume and toBack check it before touching playback. Per load the order is layout, then
 * loadVideo, then setupPlayer and loadInteractions from the detail callback, so the counts
 * callback writes into views that loadVideo has already bound. Lifecycle callbacks pause in
 * onPause, restart in onResume and stop playback in onDestroy through releasePlayer.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;
import com.quarilix.lianjinapp.comm.ImageUtils;
import com.quarilix.lianjinapp.comm.NetworkUtils;
import com.quarilix.lianjinapp.comm.ShareUtils;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.widget.CustomVideoView;

import java.util.Map;

/**
 * Plays the video named by the "videoId" extra (see start), then loads its like, comment and
 * share counts in a second request. When there is no network on open, an error page is shown that
 * retries on tap.
 */
public class SingleShortVideoActivity extends HygBaseActivity {

    private Context context;

    private CustomVideoView videoView;
    ImageView thumbImage;
    /**
     * Starts true and is set false only once the detail response has been applied; until then
     * onResume does not start playback and toBack skips releasePlayer.
     */
    private boolean videoPending = true;
    private ImageView headImage;
    private ImageView likeImage;
    private ImageView shareImage;
    private TextView likeCountText;
    private TextView commentCountText;
    private TextView shareCountText;
    private TextView prdNameText;
    private ImageView prdNameIcon;
    private TextView merchantNameText;
    private TextView descText;
    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        context = this;
        // Connectivity is checked only here and in noNetworkReload; the result decides which
        // layout is inflated, and when offline no request is sent.
        boolean isNetworkAvailable = NetworkUtils.isNetworkConnected(context);
        videoId = getIntent().getStringExtra("videoId");

        if (isNetworkAvailable) {
            setContentView(R.layout.activity_single_short_video);
            loadVideo(videoId);
        } else {
            setContentView(R.layout.web_error_page);
            // The whole error page is the tap target, and each tap re-checks connectivity through
            // noNetworkReload.
            findViewById(R.id.webErrorPageId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noNetworkReload(view);
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoView stays null until the first successful detail response, and videoPending keeps
        // a resumed screen from starting before setVideo has run.
        if (!videoPending && null != videoView) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != videoView) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer checks both views for null, so this also runs when only the error page was
        // shown.
        releasePlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled on key down by finishing directly and returning true, so the default
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing while still offline, leaving the error page in place; once online it swaps to
     * the video layout and loads the videoId read in onCreate.
     */
    public void noNetworkReload(View view) {
        boolean isNetworkAvailable = NetworkUtils.isNetworkConnected(context);

        if (isNetworkAvailable) {
            setContentView(R.layout.activity_single_short_video);
            loadVideo(videoId);
        }
    }


    private void loadVideo(String videoId) {
        String url = ApiUrls.getShortVideoDetailUrl() + "?videoId=" + videoId;
        HttpUtil.builder().setRequestMode(1).build(this).doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {

            @Override
            public void onSuccess(HttpInfo response) {
                // Views are looked up here rather than in onCreate because the video layout may be
                // set later by noNetworkReload; if the detail request fails, these fields stay
                // null.
                videoView = findViewById(R.id.single_video_view_id);
                headImage = findViewById(R.id.videoHeadImageId);
                thumbImage = findViewById(R.id.img_thumb_id);
                likeImage = findViewById(R.id.videoLikeImageId);
                shareImage = findViewById(R.id.videoShareImageId);
                likeCountText = findViewById(R.id.videoLikeId);
                commentCountText = findViewById(R.id.videoCommentId);
                shareCountText = findViewById(R.id.videoShareId);
                prdNameText = findViewById(R.id.prdNameId);
                prdNameIcon = findViewById(R.id.prdNameIconId);
                merchantNameText = findViewById(R.id.merchantSeqId);
                descText = findViewById(R.id.descId);

                String data = response.getResponseText();
                Gson gson = new Gson();
                final Map<String, Object> map = gson.fromJson(data, Map.class);
                final String coverUrl = (String) map.get("coverUrl");
                // Gson decodes JSON numbers in an untyped map as Double, so the value goes through
                // its string form: 720 arrives as 720.0, prints as "720.0" and parses back before
                // intValue gives 720.
                Double w = Double.parseDouble(map.get("width") + "");

                Double h = Double.parseDouble(map.get("height") + "");

                int width = w.intValue();
                int height = h.intValue();

                // A zero size falls back to 480 by 960, so a video reported as 0 by 0 is laid out
                // as 480 wide and 960 high, for both the cover and the video view.
                if (0 == width) {
                    width = 480;
                }
                if (0 == height) {
                    height = 960;
                }

                int[] scaledSize = ImageUtils.getScaledSize(context, width, height);

                // Glide's override takes width then height, so element 1 of the scaled size is
                // used as the width and element 0 as the height.
                Glide.with(context).load(coverUrl).override(scaledSize[1], scaledSize[0]).into(thumbImage);
                final String aliyunUrl = (String) map.get("aliyunUrl");
                videoView.setVideo(aliyunUrl, width, height);

                // Shadows the videoId field with the id from the response; that id is what the
                // product link, the counts request and sharing use.
                final String videoId = (String) map.get("videoId");
                String prdName = (String) map.get("prdName");

                // With no product name, both the name and its icon are hidden; otherwise tapping
                // the name calls MerchantActivity.startWithVideo with this video's id.
                if (TextUtils.isEmpty(prdName)) {
                    prdNameText.setVisibility(View.GONE);
                    prdNameIcon.setVisibility(View.GONE);
                } else {

                    prdNameText.setText(prdName);
                    prdNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MerchantActivity.startWithVideo(context, "3", videoId);
                        }
                    });
                }

                String merchantName = (String) map.get("merchantName");

                if (TextUtils.isEmpty(merchantName)) {
                    merchantNameText.setVisibility(View.GONE);
                } else {
                    // Shown with an @ prefix; when the name is empty, only this text view is
                    // hidden.
                    merchantNameText.setText("@" + merchantName);
                }

                final String describes = (String) map.get("describes");
                descText.setText(describes);
                final String userId = (String) map.get("userId");

                // Cleared before setupPlayer so that any onResume from this point on restarts
                // playback.
                videoPending = false;
                setupPlayer();
                // The userId from the detail response becomes the relationId of the counts
                // request.
                loadInteractions(userId, videoId, describes, coverUrl, aliyunUrl);
            }

            @Override
            public void onFailure(HttpInfo response) {
                ToastUtils.showToast(SingleShortVideoActivity.this, "获取短视频失败");
            }
        });

    }

    private void loadInteractions(final String userId, final String videoId, final String describes, final String coverUrl, final String aliyunUrl) {
        String url = ApiUrls.getShortVideoAllCountUrl() + "?relationId=" + userId + "&videoId=" + videoId;
        // The mobile value is appended only when non-empty, so a request without it still carries
        // relationId and videoId.
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (!TextUtils.isEmpty(mobile)) {
            url += "&mobile=" + mobile;
        }

        final String finalMobile = mobile;
        HttpUtil.builder().setRequestMode(1).build(this).doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {


            @Override
            public void onSuccess(HttpInfo response) {
                String data = response.getResponseText();
                Gson gson = new Gson();
                final Map<String, Object> map = gson.fromJson(data, Map.class);
                // Concatenating with "" turns each count into text; Gson numbers arrive as Double,
                // so a count of 5 displays as "5.0".
                likeCountText.setText(map.get("likeCount") + "");
                commentCountText.setText(map.get("commentCount") + "");
                shareCountText.setText(map.get("shareCount") + "");

                // The avatar is center-cropped and then wrapped in a circular drawable before it
                // is set on headImage.
                Glide.with(context).load(map.get("headImageUrl")).asBitmap().centerCrop().into(new BitmapImageViewTarget(headImage) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);
                        headImage.setImageDrawable(circularBitmapDrawable);
                    }
                });

                boolean isLike = (boolean) map.get("isLike");
                if (isLike) {
                    likeImage.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon_checked));
                } else {
                    likeImage.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon));
                }

                // The listener is set only after a successful counts response, so shareImage has
                // no click action if that request fails.
                shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The share count is reported before ShareUtils is called, and reportShare
                        // ignores both outcomes of that report.
                        reportShare(videoId, finalMobile, map.get("shareCount") + "", shareCountText);
                        // The share link carries the mobile value read earlier under the userId
                        // parameter.
                        String shareUrl = ApiUrls.getShortVideoShareUrl() + "?videoId=" + videoId + "&userId=" + finalMobile;
                        ShareUtils.shareAndCount(context, "短视评", describes, coverUrl, shareUrl, shareCountText);
                    }
                });
            }

            @Override
            public void onFailure(HttpInfo response) {
                // On failure all three counts show 0, and the head image and like icon stay as the
                // layout defines them.
                likeCountText.setText("0");
                commentCountText.setText("0");
                shareCountText.setText("0");
            }
        });
    }

    /**
     * Sends videoId, and the mobile value under the userId key, as POST parameters to the
     * share-count endpoint.
     */
    private void reportShare(String videoId, String mobile, String countStr, final TextView countView) {
        String url = ApiUrls.getUpdateShareCountUrl();
        HttpUtil.builder().setRequestMode(1).build(this).doPostAsync(HttpInfo.builder().setUrl(url).addParam("videoId", videoId).addParam("userId", mobile).build(), new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo response) {

            }

            @Override
            public void onFailure(HttpInfo response) {

            }
        });
    }

    private void setupPlayer() {

        // A one-element array lets the anonymous listener store the MediaPlayer it receives, since
        // a captured local variable itself cannot be reassigned.
        final MediaPlayer[] players = new MediaPlayer[1];
        thumbImage.setVisibility(View.VISIBLE);

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                players[0] = mp;
                // Looping is set from the info callback, so it takes effect once the player
                // reports an info event.
                mp.setLooping(true);

                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        break;
                    // The 300 ms fade to alpha 0 leaves the cover in the layout; releasePlayer
                    // fades it back to 1.
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        //播放后去掉封面
                        if (mp.isPlaying()) {
                            thumbImage.animate().alpha(0f).setDuration(300).start();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        // Playback begins as soon as the player is prepared, with no user action.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });

    }

    /**
     * Releases only after a video was loaded; onDestroy then calls releasePlayer again after
     * finish.
     */
    public void toBack(View view) {
        if (!videoPending) {
            releasePlayer();
        }
        finish();
    }

    private void releasePlayer() {
        if (null != videoView) {
            videoView.stopPlayback();
        }
        if (null != thumbImage) {
            // Restoring alpha makes the cover visible again once playback has stopped.
            thumbImage.animate().alpha(1.0f).start();
        }
    }

    public static void start(Context context, String videoId) {
        Intent intent = new Intent(context, SingleShortVideoActivity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }
}
