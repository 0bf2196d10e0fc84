/*
 * Shows a vertically paged feed of short videos and records which ones were watched. fetchVideos
 * posts the session's ids and stored history, then appends the returned maps to videoList; the
 * first success builds the pager and its page listener. That listener adds each shown id to
 * currentVideoIds and, 1.5 s later, bindItem fills the first attached child with counts, avatar,
 * handlers and product text. Lifecycle methods pause and resume that child and report seconds
 * played. On destroy, on state save and on a confirmed back press, the watched ids are saved to
 * preferences and, for a signed-in user, posted to the server.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.aliyun.demo.recorder.AliyunVideoRecorder;
import com.aliyun.struct.recorder.CameraType;
import com.aliyun.struct.recorder.FlashType;
import com.aliyun.struct.snap.AliyunSnapVideoParam;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.VideoPagerAdapter;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;
import com.quarilix.lianjinapp.comm.NetworkUtils;
import com.quarilix.lianjinapp.comm.PermissionUtils;
import com.quarilix.lianjinapp.comm.ShareUtils;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.viewpager.PageChangeListener;
import com.quarilix.lianjinapp.viewpager.ViewPagerLayoutManager;
import com.umeng.analytics.MobclickAgent;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields below are shared by the page-listener callbacks, the HTTP callbacks and the lifecycle
 * methods, so a change to one of them affects all three paths.
 */
public class ShortVideoActivity extends HygBaseActivity {

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Each entry is a JSON object that Gson turned into a map. Keys read here are videoId,
     * coverUrl, aliyunUrl, userId, describes, prdName, merchantName, fakeSale and shopUrl.
     * initRecycler hands this list to the adapter, and fetchVideos later appends to it with
     * addAll.
     */
    private List<Map<String, Object>> videoList;
    private ViewPagerLayoutManager layoutManager;
    private VideoPagerAdapter adapter;
    private Handler handler;
    /**
     * Stays true until the page listener calls onInitComplete. While it is true, onResume does not
     * start the first child's video.
     */
    private boolean initializing = true;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * exits.
     */
    private long lastBackPressTime = 0;
    /**
     * Comma-separated video ids read from preferences in onCreate, or in noNetworkReload after an
     * offline start. This field is never reassigned afterwards, so every save writes the same old
     * history plus the whole current list.
     */
    private String historyVideoIds = "";
    /**
     * Comma-joined ids of every page shown this session, in display order. Each entry is added in
     * onInitComplete or onPageSelected, and a page shown twice is listed twice. Example: pages
     * with ids a, b, a give "a,b,a".
     */
    private String currentVideoIds = "";
    /**
     * A cancelled java.util.Timer cannot schedule again, so onPause swaps in a new instance and
     * onResume schedules on whichever instance is current.
     */
    Timer timer = new Timer();
    /**
     * Ticked once a second by the timer thread, reset to zero in onResume and reported as the
     * event value in onPause.
     */
    int playSeconds = 0;
    /**
     * Sent as the uuid parameter of the play analytics event.
     */
    String deviceSerial;
    /**
     * Set only in the comment-icon handler, to the tapped video's id.
     */
    public String commentVideoId;
    /**
     * Set together with commentVideoId, to the comment-count TextView of the tapped video.
     */
    public TextView commentCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the screen in the shared stack so that finishAllActivities in onKeyDown can
        // close it along with the others.
        ActivityStack.getInstance().pushActivity(this);
        context = this;
        deviceSerial = Build.SERIAL;
        boolean isNetworkAvailable = NetworkUtils.isNetworkConnected(context);
        handler = new Handler();
        // When offline, only the no-network layout is shown and recyclerView stays null. That is
        // why onResume, onPause and resetItem check for null, and noNetworkReload repeats this
        // online branch.
        if (isNetworkAvailable) {
            setContentView(R.layout.activity_short_video);
            // History must be loaded before checkVideoList, because fetchVideos sends it as
            // videoIds.
            historyVideoIds = SpUtils.getString(context, "history_video_ids", "");
            loadingIndicator = findViewById(R.id.mainLoadingId);
            checkVideoList();
        } else {
            setContentView(R.layout.no_network_page);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh count, so a pause reports only the seconds since the last
        // resume.
        playSeconds = 0;
        // Period 1000 ms with no initial delay, so the first tick lands right away. The task runs
        // on the Timer's own thread, not on the UI thread.
        timer.schedule(new TimerTask(){
            public void run() {
                playSeconds++;
            }
        }, 0, 1000);
        // Skipped on the first resume, before the pager has initialised. Later resumes restart the
        // child at index 0 and fade out its play icon.
        if (!initializing && recyclerView != null) {
            View mView = recyclerView.getChildAt(0);
            if (mView != null) {
                VideoView mVideoView = mView.findViewById(R.id.video_view);
                ImageView mImageView = mView.findViewById(R.id.img_play);
                mImageView.animate().alpha(0).start();
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics parameters: the device serial always, and userId only when a mobile number is
        // found in the cookie.
        Map<String, String> params = new HashMap<>();
        params.put("uuid", deviceSerial);
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (!TextUtils.isEmpty(mobile)) {
            params.put("userId", mobile);
        }
        // Example: 42 ticks since onResume send an event value of 42.
        MobclickAgent.onEventValue(this, "play", params, playSeconds);
        // 停止计时, 下次 onResume 重新开始
        timer.cancel();
        timer = new Timer();
        // recyclerView is null when the offline layout was shown. getChildAt(0) is null when no
        // page is attached.
        if (recyclerView != null) {
            View mView = recyclerView.getChildAt(0);
            if (mView != null) {
                VideoView mVideoView = mView.findViewById(R.id.video_view);
                ImageView mImageView = mView.findViewById(R.id.img_play);
                // Fades in the play icon over the paused child so it reads as paused when the
                // screen returns.
                mImageView.animate().alpha(1).start();
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the first child's playback before the handler is cleared.
        resetItem(0);
        // Drops any bindItem runnable still waiting out its 1.5 s delay, so none runs on views of
        // a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        timer.cancel();
        String mobile = CookieUtils.getMobileFromCookie(context);
        // Saves only if at least one page was shown. The stored value joins history and session
        // with a comma. Example: history "x,y" and session "a,b" give "x,y,a,b"; empty history
        // gives ",a,b".
        if (currentVideoIds.length() > 0) {
            SpUtils.putString(context, "history_video_ids", historyVideoIds + "," + currentVideoIds);
            if (!TextUtils.isEmpty(mobile)) {
                // Posts the session ids and the history ids for a signed-in user. The outcome is
                // only logged.
                String url = ApiUrls.getShortVideoUserPlayUrl();
                HttpUtil.builder()
                        .setRequestMode(1)
                        .build(ShortVideoActivity.this)
                        .doPostAsync(HttpInfo.builder().setUrl(url)
                                .addParam("currentVideoIds", currentVideoIds)
                                .addParam("videoIds", historyVideoIds)
                                .addParam("mobile", mobile)
                                .build(), new HttpCallback() {
                            @Override
                            public void onSuccess(HttpInfo mResponse) {
                                Log.d("user_play", "存储成功");
                            }
                            @Override
                            public void onFailure(HttpInfo mResponse) {
                                Log.d("user_play", "存储失败");
                            }
                        });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Does the same preference save and post as onDestroy. If both run, the same key is
        // written twice and the same ids are posted twice.
        super.onSaveInstanceState(outState);
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (currentVideoIds.length() > 0) {
            SpUtils.putString(context, "history_video_ids", historyVideoIds + "," + currentVideoIds);
            if (!TextUtils.isEmpty(mobile)) {
                String url = ApiUrls.getShortVideoUserPlayUrl();
                HttpUtil.builder()
                        .setRequestMode(1)
                        .build(ShortVideoActivity.this)
                        .doPostAsync(HttpInfo.builder().setUrl(url)
                                .addParam("currentVideoIds", currentVideoIds)
                                .addParam("videoIds", historyVideoIds)
                                .addParam("mobile", mobile)
                                .build(), new HttpCallback() {
                            @Override
                            public void onSuccess(HttpInfo mResponse) {
                                Log.d("user_play", "存储成功");
                            }
                            @Override
                            public void onFailure(HttpInfo mResponse) {
                                Log.d("user_play", "存储失败");
                            }
                        });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Only the back key's down event is handled here. Every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long current = System.currentTimeMillis();
            // Example: a press at t=10000 shows the toast. A press at 11500 (difference 1500, not
            // over 2000) exits. A press at 13000 instead would show the toast again and restart
            // the window.
            if (current - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = current;
            } else {
                String mobile = CookieUtils.getMobileFromCookie(context);
                if (currentVideoIds.length() > 0) {
                    // Does the same save and post as onDestroy, before every activity is finished.
                    SpUtils.putString(context, "history_video_ids", historyVideoIds + "," + currentVideoIds);
                    if (!TextUtils.isEmpty(mobile)) {
                        String url = ApiUrls.getShortVideoUserPlayUrl();
                        HttpUtil.builder()
                                .setRequestMode(1)
                                .build(ShortVideoActivity.this)
                                .doPostAsync(HttpInfo.builder().setUrl(url)
                                        .addParam("currentVideoIds", currentVideoIds)
                                        .addParam("videoIds", historyVideoIds)
                                        .addParam("mobile", mobile)
                                        .build(), new HttpCallback() {
                                    @Override
                                    public void onSuccess(HttpInfo mResponse) {
                                        Log.d("user_play", "存储成功");
                                    }
                                    @Override
                                    public void onFailure(HttpInfo mResponse) {
                                        Log.d("user_play", "存储失败");
                                    }
                                });
                    }
                }
                ActivityStack.getInstance().finishAllActivities();
            }
            // The back press is always consumed, so the default back handling never runs for this
            // screen.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void toSearch(View v) {
        SearchActivity.start(context);
    }

    public void toChannel(View v) {
        Intent intent = new Intent(ShortVideoActivity.this, ChannelActivity.class);
        startActivity(intent);
        // Finishes this screen so it is not left below the channel screen.
        finish();
    }

    /**
     * Handler for the tab of this screen itself, so it does nothing.
     */
    public void toShortVideo(View v) {

    }

    public void toInterest(View v) {
        Intent intent = new Intent(ShortVideoActivity.this, MainActivity.class);
        // Opens MainActivity with menuIndex 2 and no transition animation, then closes this
        // screen.
        intent.putExtra("menuIndex", 2);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void toRec(View v) {
        String mobile = CookieUtils.getMobileFromCookie(context);
        // Signed-out users go to the merchant page with the "app/shortVideo" redirect, and
        // signed-in users with "app/pointDesc".
        if (TextUtils.isEmpty(mobile)) {
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        } else {
            MerchantActivity.startWithRedirect(context, "2", "app/pointDesc");
        }
    }

    public void toFinance(View v) {
        Intent intent = new Intent(ShortVideoActivity.this, MainActivity.class);
        intent.putExtra("menuIndex", 4);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void toOwn(View v) {
        String mobile = CookieUtils.getMobileFromCookie(context);
        // Signed-out users get the same redirect as toRec. Only signed-in users reach MainActivity
        // with menuIndex 5.
        if (TextUtils.isEmpty(mobile)) {
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        } else {
            Intent intent = new Intent(ShortVideoActivity.this, MainActivity.class);
            intent.putExtra("menuIndex", 5);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Retry button on the offline layout. It repeats the online setup from onCreate and does
     * nothing while still offline.
     */
    public void noNetworkReload(View view) {
        if (NetworkUtils.isNetworkConnected(context)) {
            setContentView(R.layout.activity_short_video);
            historyVideoIds = SpUtils.getString(context, "history_video_ids", "");
            loadingIndicator = findViewById(R.id.mainLoadingId);
            checkVideoList();
        }
    }

    private void checkVideoList() {
        // The list is created lazily, and the first batch is fetched only while it is empty, so a
        // repeated call does not refetch.
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        if (videoList.size() == 0) {
            fetchVideos(false);
        }
    }

    /**
     * Runs once, after the first successful fetch, so the adapter starts with the first batch
     * already in videoList.
     */
    private void initRecycler() {
        recyclerView = findViewById(R.id.recycler);
        layoutManager = new ViewPagerLayoutManager(this, OrientationHelper.VERTICAL);
        adapter = new VideoPagerAdapter(videoList, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initPageListener() {
        layoutManager.setPageChangeListener(new PageChangeListener() {
            @Override
            public void onInitComplete() {
                Log.e("ViewPagerActivity", "onInitComplete");
                // The first page never triggers onPageSelected, so its id is recorded here
                // instead.
                if (videoList != null && videoList.size() > 0) {
                    String videoId = (String) videoList.get(0).get("videoId");
                    if (currentVideoIds.length() > 0) {
                        currentVideoIds = currentVideoIds + ",";
                    }
                    currentVideoIds = currentVideoIds + videoId;
                }
                // Binds the first page after 1500 ms. The same delay is used in onPageSelected,
                // and onPageRelease cancels it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindItem(0);
                    }
                }, 1500);
                // From here on, onResume restarts playback of child 0.
                initializing = false;
            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
                //释放上一页
                Log.e("ViewPagerActivity", "释放位置:" + position + " 下一页:" + isNext);
                // Forward release resets attached child 0 and backward release resets child 1. The
                // released position itself is only logged.
                int index;
                if (isNext) {
                    index = 0;
                } else {
                    index = 1;
                }
                resetItem(index);
                // Cancels any pending bind, so a bind scheduled for a page that was just left does
                // not run.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onPageSelected(int position, boolean isNext) {
                // Reads the id at the selected position, which must lie within videoList.
                String videoId = (String) videoList.get(position).get("videoId");
                if (currentVideoIds.length() > 0) {
                    currentVideoIds = currentVideoIds + ",";
                }
                currentVideoIds = currentVideoIds + videoId;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindItem(position);
                    }
                }, 1500);
                if (isNext) {
                    // Every forward page change requests another batch, whatever number of items
                    // remain. Backward moves never fetch.
                    fetchVideos(true);
                }
            }
        });
    }

    private void bindItem(final int position) {
        // The views come from attached child 0, while the data comes from position.
        View mView = recyclerView.getChildAt(0);
        final String coverUrl = (String) videoList.get(position).get("coverUrl");
        final String aliyunUrl = (String) videoList.get(position).get("aliyunUrl");
        final String userId = (String) videoList.get(position).get("userId");
        final String videoId = (String) videoList.get(position).get("videoId");
        final String describes = (String) videoList.get(position).get("describes");
        // The video's userId is passed as the relationId for the follow request.
        bindVideoDetail(userId, videoId,
                mView.findViewById(R.id.videoHeadImageId),
                mView.findViewById(R.id.videoContactImageId),
                mView.findViewById(R.id.videoLikeImageId),
                mView.findViewById(R.id.videoLikeId),
                mView.findViewById(R.id.videoCommentImageId),
                mView.findViewById(R.id.videoCommentId),
                mView.findViewById(R.id.videoShareImageId),
                mView.findViewById(R.id.videoShareId),
                describes,
                coverUrl,
                aliyunUrl
        );

        final String prdName = (String) videoList.get(position).get("prdName");
        final String merchantName = (String) videoList.get(position).get("merchantName");

        TextView prdNameView = mView.findViewById(R.id.prdNameId);
        ImageView prdNameIconView = mView.findViewById(R.id.prdNameIconId);
        TextView merchantView = mView.findViewById(R.id.merchantSeqId);
        TextView descView = mView.findViewById(R.id.descId);
        TextView saleView = mView.findViewById(R.id.saleId);
        TextView tagView = mView.findViewById(R.id.tagId);
        // With no product name, both the name and its icon are hidden. Otherwise both open the
        // shop for this video.
        if (TextUtils.isEmpty(prdName)) {
            prdNameView.setVisibility(View.GONE);
            prdNameIconView.setVisibility(View.GONE);
        } else {
            prdNameView.setText(prdName);
            prdNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openShop(position, videoId);
                }
            });
            prdNameIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openShop(position, videoId);
                }
            });
        }
        // Gson parses JSON numbers as Double, so 120 becomes "120.0" and shows "120人已购买". A
        // missing value becomes "null", which has no dot, so the sale view is left as it is.
        String fakeSale = videoList.get(position).get("fakeSale") + "";
        if (!TextUtils.isEmpty(fakeSale) && fakeSale.indexOf(".") != -1) {
            saleView.setVisibility(View.VISIBLE);
            saleView.setText(fakeSale.substring(0, fakeSale.indexOf(".")) + "人已购买");
        }
        // The merchant name is checked against fixed substrings in order, and the first match
        // picks the tag text. Any non-empty name that matches none still gets the general tag, so
        // a tag is shown for every named merchant.
        if (TextUtils.isEmpty(merchantName)) {
            merchantView.setVisibility(View.GONE);
        } else {
            merchantView.setText("@" + merchantName);
            if (merchantName.contains("途牛")) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("信用卡支付-3期免息");
            } else if (merchantName.contains("驴妈妈")){
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("合意付-首单立减");
            } else if (merchantName.contains("淘宝")){
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("支付宝绑定合意卡支付-首单立减");
            } else if (merchantName.contains("京东")){
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("微信绑定合意卡支付-首单立减");
            } else {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("支付宝、微信绑定合意卡支付-首单立减");
            }
        }
        // Set on every bind, even when describes is null.
        descView.setText(describes);
    }

    private void resetItem(int index) {
        if (recyclerView != null) {
            // Returns nothing when the index is beyond the attached children, so resetting an
            // absent page does nothing.
            View itemView  = recyclerView.getChildAt(index);
            if (itemView != null) {
                VideoView videoView = itemView.findViewById(R.id.video_view);
                ImageView imageView = itemView.findViewById(R.id.img_thumb);
                ImageView playView = itemView.findViewById(R.id.img_play);
                // Stops playback, fades the thumbnail back in and hides the play icon.
                videoView.stopPlayback();
                imageView.animate().alpha(1).start();
                playView.animate().alpha(0).start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the recorder only if every requested permission was granted. An empty grantResults
        // array (an interrupted request) grants nothing.
        if (requestCode == 10000) {
            boolean isPass = grantResults.length > 0;
            for (int grantResult: grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isPass = false;
                    break;
                }
            }
            if (isPass) {
                // Request code 2001. Front camera, flash on, beauty level 60 and a clip between
                // 5000 and 30000 ms (5 to 30 seconds).
                AliyunVideoRecorder.startRecordForResult(
                        this,
                        2001,
                        new AliyunSnapVideoParam.Builder()
                                // 分辨率
                                .setResolutionMode(3)
                                // 比例
                                .setRatioMode(2)
                                // 录制模式
                                .setRecordMode(0)
                                // 美颜
                                .setBeautyLevel(60)
                                // 美颜开关
                                .setBeautyStatus(true)
                                // 摄像头方向
                                .setCameraType(CameraType.FRONT)
                                // 闪光灯
                                .setFlashType(FlashType.ON)
                                // 最短、最长时长(毫秒)
                                .setMinDuration(5000).setMaxDuration(30000)
                                .setSortMode(0)
                                .build()
                );
            } else {
                // Any denied or interrupted request shows the permission dialog instead of the
                // recorder.
                PermissionUtils.showPermissionDialog(this, context);
            }
        }
    }

    private void openShop(int position, String videoId) {
        // shopUrl is used only in the analytics event. The merchant page is opened with type "3"
        // and the video id.
        String shopUrl = (String) videoList.get(position).get("shopUrl");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("shopUrl", shopUrl);
        map.put("videoId", videoId);
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (!TextUtils.isEmpty(mobile)) {
            map.put("userId", mobile);
        }
        MobclickAgent.onEvent(context, "toShop", map);
        MerchantActivity.startWithVideo(context, "3", videoId);
    }

    private void toggleFollow(String relationId, final ImageView relationImageView, final boolean isRelation) {
        String mobile = CookieUtils.getMobileFromCookie(context);
        // A signed-out user is sent to the merchant page with the short-video redirect and no
        // request is made.
        if (TextUtils.isEmpty(mobile)) {
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        } else {
            // Clicks are blocked while the request is pending and turned back on only in
            // onFailure, so after a success the icon stays unclickable.
            relationImageView.setClickable(false);
            String url = ApiUrls.getOperateRelationUrl() + "?relationId=" + relationId + "&isRelation=" + isRelation + "&mobile=" + mobile;
            HttpUtil.builder()
                    .setRequestMode(1)
                    .build(ShortVideoActivity.this)
                    .doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {
                        @Override
                        public void onSuccess(HttpInfo mResponse) {
                            // The icon is set to the opposite of the state passed in. With
                            // isRelation false (the only case bindVideoDetail wires up), success
                            // shows the checked icon.
                            if (isRelation) {
                                relationImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red));
                            } else {
                                relationImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red_checked));
                            }
                        }
                        @Override
                        public void onFailure(HttpInfo mResponse) {
                            ToastUtils.showToast(ShortVideoActivity.this, "关注异常");
                            relationImageView.setClickable(true);
                        }
                    });
        }
    }

    private void toggleLike(String videoId, final ImageView likeImageView, final TextView likeCountView, final boolean isLike, final String likeCount) {
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (TextUtils.isEmpty(mobile)) {
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        } else {
            // Same click blocking as toggleFollow: clicks return only after a failure.
            likeImageView.setClickable(false);
            String url = ApiUrls.getOperateLikeUrl() + "?videoId=" + videoId + "&mobile=" + mobile;
            HttpUtil.builder()
                    .setRequestMode(1)
                    .build(ShortVideoActivity.this)
                    .doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {
                        @Override
                        public void onSuccess(HttpInfo mResponse) {
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon_checked));
                            // A count containing "W" is left unchanged. Any other count is parsed
                            // and shown one higher.
                            if (!likeCount.contains("W")) {
                                int count = Integer.parseInt(likeCount) + 1;
                                likeCountView.setText("" + count);
                            }
                        }
                        @Override
                        public void onFailure(HttpInfo mResponse) {
                            ToastUtils.showToast(ShortVideoActivity.this, "点赞异常");
                            likeImageView.setClickable(true);
                        }
                    });
        }
    }

    private void bindVideoDetail(
            final String relationId, final String videoId,
            final ImageView headImageView,
            final ImageView relationImageView,
            final ImageView likeImageView,
            final TextView likeCountView,
            final ImageView commentImageView,
            final TextView commentCountView,
            final ImageView shareImageView,
            final TextView shareCountView,
            final String describes,
            final String coverUrl,
            final String aliyunUrl
    ) {
        // relationId and videoId are always sent, and mobile only when the user is signed in.
        String url = ApiUrls.getShortVideoAllCountUrl() + "?relationId=" + relationId + "&videoId=" + videoId;
        String mobile = CookieUtils.getMobileFromCookie(context);
        if (!TextUtils.isEmpty(mobile)) {
            url = url + "&mobile=" + mobile;
        }
        HttpUtil.builder()
                .setRequestMode(1)
                .build(ShortVideoActivity.this)
                .doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo mResponse) {
                        String res = mResponse.getResponseText();
                        // The response is parsed into a plain Map. likeCount, commentCount,
                        // shareCount, headImageUrl, isLike and isRelation are read from it.
                        Map<String, Object> info = new Gson().fromJson(res, Map.class);
                        likeCountView.setText("" + info.get("likeCount"));
                        commentCountView.setText("" + info.get("commentCount"));
                        shareCountView.setText("" + info.get("shareCount"));

                        // Loads the avatar as a bitmap, centre-crops it and draws it as a circle
                        // through RoundedBitmapDrawable instead of the plain bitmap.
                        Glide.with(context)
                                .load(info.get("headImageUrl"))
                                .asBitmap()
                                .centerCrop()
                                .into(new BitmapImageViewTarget(headImageView) {
                                    @Override
                                    protected void setResource(Bitmap mBitmap) {
                                        RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
                                        mDrawable.setCircular(true);
                                        headImageView.setImageDrawable(mDrawable);
                                    }
                                });

                        boolean isLike = (boolean)info.get("isLike");
                        if (isLike) {
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon_checked));
                        } else {
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon));
                        }

                        boolean isRelation = (boolean)info.get("isRelation");
                        if (isRelation) {
                            relationImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red_checked));
                        } else {
                            relationImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red));
                        }

                        // The follow and like listeners are attached only when the flag is false,
                        // so an already followed or liked video gets no such handler from this
                        // call.
                        if (!isRelation) {
                            relationImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toggleFollow(relationId, relationImageView, isRelation);
                                }
                            });
                        }
                        if (!isLike) {
                            likeImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toggleLike(videoId, likeImageView, likeCountView, isLike, info.get("likeCount") + "");
                                }
                            });
                        }

                        // Stores the video id and its count view in the public fields before
                        // opening the comment page.
                        commentImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                commentVideoId = videoId;
                                ShortVideoActivity.this.commentCountView = commentCountView;
                                MerchantActivity.startWithRedirectParams(context, "2", "commentPage", videoId);
                            }
                        });

                        shareImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String mobile = CookieUtils.getMobileFromCookie(context);
                                // Sharing needs a signed-in user. Otherwise it posts the
                                // share-count update and opens the share sheet with the title,
                                // description, cover and share URL.
                                if (TextUtils.isEmpty(mobile)) {
                                    MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
                                } else {
                                    shareVideo(videoId, mobile, info.get("shareCount") + "", shareCountView);
                                    String url = ApiUrls.getShortVideoShareUrl() + "?videoId=" + videoId;
                                    ShareUtils.shareAndCount(context, "短视评", describes, coverUrl, url, shareCountView);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpInfo mResponse) {
                        // On failure, all three counts show 0 and no click handlers are attached.
                        likeCountView.setText("0");
                        commentCountView.setText("0");
                        shareCountView.setText("0");
                    }
                });
    }

    /**
     * With sync false (first load) the pager and its listener are created after the data arrives.
     * With true, the new items are appended and only they are announced, so the page on screen
     * is not detached (its release would drop the pending bind). On failure only the spinner is
     * hidden.
     */
    private void fetchVideos(final boolean sync) {
        String url = ApiUrls.getShortVideoListUrl();
        // The spinner is shown for every fetch and hidden in both callbacks.
        loadingIndicator.smoothToShow();
        String mobile = CookieUtils.getMobileFromCookie(context);
        HttpUtil.builder()
                .setRequestMode(1)
                .build(ShortVideoActivity.this)
                .doPostAsync(HttpInfo.builder().setUrl(url)
                        .addParam("currentVideoIds", currentVideoIds)
                        .addParam("videoIds", historyVideoIds)
                        .addParam("mobile", mobile)
                        .build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo mResponse) {
                        String res = mResponse.getResponseText();
                        // Expects a JSON object whose "data" field is an array of video objects.
                        List<Map<String, Object>> list = (List<Map<String, Object>>) new Gson().fromJson(res, Map.class).get("data");
                        videoList.addAll(list);
                        loadingIndicator.smoothToHide();
                        if (sync) {
                            // The insert starts at the old size. Example: 10 items plus 5 new ones
                            // notify an insert at index 10, count 5.
                            adapter.notifyItemRangeInserted(videoList.size() - list.size(), list.size());
                        } else {
                            initRecycler();
                            initPageListener();
                        }
                    }
                    @Override
                    public void onFailure(HttpInfo mResponse) {
                        loadingIndicator.smoothToHide();
                    }
                });
    }

    private void shareVideo(String videoId, String userId, final String shareCount, final TextView shareCountView) {
        String url = ApiUrls.getUpdateShareCountUrl();
        // Posts the video id and the caller's mobile as userId. Both callbacks ignore the result.
        HttpUtil.builder()
                .setRequestMode(1)
                .build(ShortVideoActivity.this)
                .doPostAsync(HttpInfo.builder().setUrl(url)
                        .addParam("videoId", videoId)
                        .addParam("userId", userId)
                        .build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo mResponse) {
                    }
                    @Override
                    public void onFailure(HttpInfo mResponse) {
                    }
                });
    }
}
