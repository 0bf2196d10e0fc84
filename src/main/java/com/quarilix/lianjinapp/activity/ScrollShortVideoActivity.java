/*
 * Shows a vertical, one-page-at-a-time feed of short videos, starting from the video the caller
 * picked. launch() serializes the list to JSON, and initData() parses it back and trims it so the
 * picked video comes first, then builds the RecyclerView with VideoPagerAdapter and
 * ViewPagerLayoutManager. Page-change callbacks stop the video leaving the screen and, 1.5 seconds
 * after a page settles, call bindItem(). bindItem() fills the visible child's product, merchant
 * and sale views and calls bindVideoInfo() to fetch counts, avatar and like/follow state. Like,
 * follow and share need a mobile number from the cookie; without one they open MerchantActivity
 * with a redirect back to the short-video page.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.VideoPagerAdapter;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;
import com.quarilix.lianjinapp.comm.ShareUtils;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.viewpager.PageChangeListener;
import com.quarilix.lianjinapp.viewpager.ViewPagerLayoutManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScrollShortVideoActivity extends HygBaseActivity {

    private RecyclerView recyclerView;
    private ViewPagerLayoutManager layoutManager;
    private VideoPagerAdapter adapter;
    // 当前环境
    private Context context;
    /**
     * Entries are Maps parsed by Gson, so JSON numbers arrive as Double. Index 0 is always the
     * video the caller picked.
     */
    private List<Map<String,Object>> videoList;
    /**
     * Stays true until the layout manager reports its first layout; until then onResume() does not
     * restart playback.
     */
    private boolean isInitialState = true;
    /**
     * Holds every pending delayed bind; removeCallbacksAndMessages(null) drops all of them at
     * once.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_scroll_short_video);
        handler = new Handler();
        initData();
    }

    /**
     * Has the public void (View) signature that a layout android:onClick handler needs.
     */
    public void toBack(View view) {
        finish();
    }

    // 初始化数据
    private void initData() {
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        Intent intent = getIntent();
        String sourceVideoList = intent.getStringExtra("videoList");
        String videoId = intent.getStringExtra("videoId");

        // 计算查看的视频排在哪里
        Gson gson = new Gson();
        // Parsed to a raw List whose elements are Maps, one per video.
        List sourceList = gson.fromJson(sourceVideoList,List.class);
        int pos = 0;
        if (sourceList != null) {
            for (int i = 0; i < sourceList.size(); i++) {
                Map map = (Map) sourceList.get(i);
                // The first entry whose "videoId" equals the extra wins; with no match pos stays 0
                // and the whole list is kept.
                if (videoId.equals(map.get("videoId"))) {
                    pos = i;
                    break;
                }
            }
        }

        videoList.clear();
        // Entries before pos are dropped: with five videos and a match at index 2, videoList holds
        // the original entries 2, 3 and 4, so the picked video becomes position 0 and earlier ones
        // can't be scrolled back to.
        for (int i = 0; i < sourceList.size(); i++) {
            if (i >= pos) {
                videoList.add((Map<String, Object>) sourceList.get(i));
            }
        }

        initViews();
        initListeners();
    }

    // 初始化控件
    private void initViews() {
        recyclerView = findViewById(R.id.scrollRecyId);
        // Vertical paging, one video per screen.
        layoutManager = new ViewPagerLayoutManager(this,OrientationHelper.VERTICAL);
        adapter = new VideoPagerAdapter(videoList,context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        layoutManager.setPageChangeListener(new PageChangeListener() {
            @Override
            public void onInitComplete() {
                // 加载第一条的数据
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindItem(0);
                    }
                }, 1500);
                // Set as soon as initialization completes, not when the delayed bind runs, so
                // onResume() may resume playback before the first bind has happened.
                isInitialState = false;
            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
                int pos;
                if (isNext){
                    // Only child indexes are used here: a forward swipe stops child 0 and a
                    // backward swipe stops child 1.
                    pos = 0;
                }else {
                    pos = 1;
                }
                stopVideoAt(pos);
                // Cancels any bind still waiting, so leaving a page within 1.5 seconds means that
                // page is never bound.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onPageSelected(final int position, boolean isNext) {
                // isNext tells a forward swipe, not the last page: only the last page is the bottom
                if (isNext && position == videoList.size() - 1) {
                    ToastUtils.showToast(ScrollShortVideoActivity.this,"已经到底了");
                }
                // 页面切换完成，延时加载数据
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindItem(position);
                    }
                },1500);
            }
        });
    }

    private void bindItem(final int position) {
        // The page on screen is taken to be child 0 of the RecyclerView, while its data comes from
        // videoList at the adapter position.
        final View childAt = recyclerView.getChildAt(0);
        String coverUrl = (String) videoList.get(position).get("coverUrl");
        String aliyunUrl = (String) videoList.get(position).get("aliyunUrl");
        String userId = (String) videoList.get(position).get("userId");
        final String videoId = (String) videoList.get(position).get("videoId");
        final String describes = (String) videoList.get(position).get("describes");
        // 头像
        ImageView headImageView = childAt.findViewById(R.id.videoHeadImageId);
        // 关注按钮
        final ImageView contactImageView = childAt.findViewById(R.id.videoContactImageId);
        // 点赞按钮
        final ImageView likeImageView = childAt.findViewById(R.id.videoLikeImageId);
        // 点赞数
        final TextView likeCountView = childAt.findViewById(R.id.videoLikeId);
        // 评论图标
        ImageView commentImageView = childAt.findViewById(R.id.videoCommentImageId);
        // 评论数量
        TextView commentCountView = childAt.findViewById(R.id.videoCommentId);
        // 分享按钮
        ImageView shareImageView = childAt.findViewById(R.id.videoShareImageId);
        // 分享数
        TextView shareCountView = childAt.findViewById(R.id.videoShareId);

        // The count, like, follow and share views are filled asynchronously once the request in
        // bindVideoInfo() returns.
        bindVideoInfo(userId,videoId,headImageView,contactImageView,likeImageView,
                likeCountView,commentImageView,commentCountView,shareImageView,
                shareCountView,describes,coverUrl,aliyunUrl);

        String prdName = (String) videoList.get(position).get("prdName");
        String merchantName = (String) videoList.get(position).get("merchantName");
        TextView prdNameView = childAt.findViewById(R.id.prdNameId);
        ImageView prdIcon = childAt.findViewById(R.id.prdNameIconId);
        TextView merchantNameView = childAt.findViewById(R.id.merchantSeqId);
        TextView descView = childAt.findViewById(R.id.descId);
        TextView saleView = childAt.findViewById(R.id.saleId);
        TextView tagView = childAt.findViewById(R.id.tagId);

        if (TextUtils.isEmpty(prdName)) {
            prdNameView.setVisibility(View.GONE);
            prdIcon.setVisibility(View.GONE);
        }else {
            prdNameView.setText(prdName);

            // shopUrl is read when the name is clicked, not when the page is bound.
            prdNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String shopUrl = (String) videoList.get(position).get("shopUrl");
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("shopUrl",shopUrl);
                    hashMap.put("videoId", videoId);
                    String mobileFromCookie = CookieUtils.getMobileFromCookie(context);
                    if (!TextUtils.isEmpty(mobileFromCookie)) {
                        hashMap.put("userId", mobileFromCookie);
                    }
                    // Logs an analytics event with the shop address and video id; the user id is
                    // added only when a mobile number is found in the cookie.
                    MobclickAgent.onEvent(context, "toShop", hashMap);
                    MerchantActivity.startWithVideo(context, "3", videoId);
                }
            });
        }

        // Because Gson yields Double, a fakeSale of 12 becomes "12.0" and is shown as "12人已购买"; a
        // missing value becomes "null", which has no dot, so the sale view keeps its layout
        // visibility.
        String targetSale = "" + videoList.get(position).get("fakeSale");
        if (!TextUtils.isEmpty(targetSale) && targetSale.indexOf(".") != -1) {
            saleView.setVisibility(View.VISIBLE);
            targetSale = targetSale.substring(0, targetSale.indexOf(".")) + "人已购买";
            saleView.setText(targetSale);
        }

        if (TextUtils.isEmpty(merchantName)) {
            merchantNameView.setVisibility(View.GONE);
        }else {
            merchantNameView.setText("@"+merchantName);

            // Whenever a merchant name is present the tag is shown: the first of four keyword
            // checks that matches picks its text, and any other name gets a general text.
            if (merchantName.contains("途牛")) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("信用卡支付-3期免息");
            }else if (merchantName.contains("驴妈妈")) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("合意付-首单立减");
            }else if (merchantName.contains("淘宝")) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("支付宝绑定合意卡支付-首单立减");
            }else if (merchantName.contains("京东")) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("微信绑定合意卡支付-首单立减");
            }else {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText("支付宝、微信绑定合意卡支付-首单立减");
            }
        }

        descView.setText(describes);
    }

    /**
     * position is a child index, not an adapter position; when no child sits at that index nothing
     * happens. Otherwise playback stops, the thumbnail fades back in and the play icon fades out.
     */
    private void stopVideoAt(int position) {
        if (recyclerView != null) {
            // 关闭之前的视频
            View itemView = recyclerView.getChildAt(position);
            if (itemView != null) {
                final VideoView videoView = itemView.findViewById(R.id.video_view);
                final ImageView imgThumb = itemView.findViewById(R.id.img_thumb);
                final ImageView imgPlay = itemView.findViewById(R.id.img_play);
                videoView.stopPlayback();
                imgThumb.animate().alpha(1).start();
                imgPlay.animate().alpha(0).start();
            }
        }
    }

    private void bindVideoInfo(final String userId, final String videoId,
                               final ImageView headImageView,
                               final ImageView contactImageView, final ImageView likeImageView,
                               final TextView likeCountView, ImageView commentImageView,
                               final TextView commentCountView, final ImageView shareImageView,
                               final TextView shareCountView, final String describes, final String coverUrl, final String aliyunUrl) {
        // Builds the GET query, for example "?relationId=u1&videoId=v9", and appends "&mobile="
        // only when a number is found in the cookie.
        String shortVideoAllCountUrl = ApiUrls.getShortVideoAllCountUrl();
        shortVideoAllCountUrl += "?relationId="+userId+"&videoId="+videoId;
        String mobile = CookieUtils.getMobileFromCookie(context);
        if(!TextUtils.isEmpty(mobile)) {
            shortVideoAllCountUrl += "&mobile="+mobile;
        }

        // The callbacks write to the views passed in, which belong to the child that was on screen
        // when this page was bound.
        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doGetAsync(HttpInfo.builder()
                                .setUrl(shortVideoAllCountUrl)
                                .build(), new HttpCallback(){
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String body = response.getResponseText();
                        Gson gson = new Gson();
                        // 参数一次性获取
                        final Map map = gson.fromJson(body,Map.class);
                        // 点赞数
                        likeCountView.setText(""+map.get("likeCount"));
                        // 评论数
                        commentCountView.setText(""+map.get("commentCount"));
                        // 分享数
                        shareCountView.setText(""+map.get("shareCount"));
                        // 头像
                        Glide.with(context)
                                .load(map.get("headImageUrl"))
                                .asBitmap()
                                .centerCrop()
                                .into(new BitmapImageViewTarget(headImageView){
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        // 创建圆形图像
                                        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                        bitmapDrawable.setCircular(true);
                                        headImageView.setImageDrawable(bitmapDrawable);
                                    }
                                });

                        final Boolean like = (Boolean) map.get("isLike");
                        if (like) {
                            // 已点赞
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon_checked));
                        }else {
                            // 未点赞
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon));
                        }

                        // 是否关注
                        final Boolean relation = (Boolean) map.get("isRelation");
                        if (relation) {
                            // 已关注
                            contactImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red_checked));
                        }else {
                            // 未关注
                            contactImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red));
                        }

                        // 关注
                        if (!relation) {
                            contactImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 关注作者，用当前视频的用户id去关注
                                    toggleFollow(userId,contactImageView,relation);
                                }
                            });

                        }

                        // 点赞
                        if (!like) {
                            likeImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toggleLike(videoId,likeImageView,likeCountView,like,""+map.get("likeCount"));
                                }
                            });
                        }

                        // 分享
                        shareImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 检查登陆信息
                                String mobile = CookieUtils.getMobileFromCookie(context);
                                if (TextUtils.isEmpty(mobile)){
                                    MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
                                    return;
                                }
                                // 上报分享数量
                                reportShare(videoId,mobile,""+map.get("shareCount"),shareCountView);

                                // 调起第三方分享
                                String shareUrl = ApiUrls.getShortVideoShareUrl();
                                shareUrl += "?videoId="+videoId;

                                // The share title, description, cover and link come from this
                                // video, and shareCountView is passed on to ShareUtils.
                                ShareUtils.shareAndCount(context,"短视评",describes,coverUrl,shareUrl,shareCountView);
                            }
                        });


                    }

                    @Override
                    public void onFailure(HttpInfo response) {
                        // 请求数据失败，按默认数量显示
                        likeCountView.setText("0");
                        commentCountView.setText("0");
                        shareCountView.setText("0");
                    }
                });

    }

    /**
     * 本方法用于处理关注和取关的操作
     * @param relationUserId 被关注的用户id，当前视频所属用户
     * @param contactImageView 当前的关注按钮，成功后更新按钮，将关注变为已关注，取关变为未关注
     * @param isRelation 当前的关注状态，是否已经被关注了
     */
    private void toggleFollow(String relationUserId, final ImageView contactImageView, final boolean isRelation) {
        // Without a cookie mobile number, the login page opens and no request is sent.
        String mobileFromCookie = CookieUtils.getMobileFromCookie(context);
        if (TextUtils.isEmpty(mobileFromCookie)) {
            // 尚未登陆，进入登陆界面
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        }else {
            // 已登陆，请求关注或者取关的地址
            contactImageView.setClickable(false);
            String url = ApiUrls.getOperateRelationUrl();
            // For example: "?relationId=u1&isRelation=false&mobile=…"; isRelation carries the
            // state before the toggle.
            url += "?relationId="+relationUserId+"&isRelation="+isRelation+"&mobile="+mobileFromCookie;

            HttpUtil.builder().setRequestMode(1)
                    .build(this)
                    .doGetAsync(HttpInfo.builder()
                            .setUrl(url)
                            .build(), new HttpCallback(){
                        @Override
                        public void onSuccess(HttpInfo response) {
                            // The new icon is the opposite of the state that was sent.
                            if (isRelation){
                                // 取关成功
                                contactImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red));
                            }else {
                                // 关注成功
                                contactImageView.setImageDrawable(getResources().getDrawable(R.mipmap.circle_big_red_checked));
                            }
                        }

                        @Override
                        public void onFailure(HttpInfo response) {
                            ToastUtils.showToast(ScrollShortVideoActivity.this,"关注异常");
                            contactImageView.setClickable(true);
                        }
                    });
        }
    }

    /**
     * 本方法实现了对某个视频的点赞
     * @param videoId 视频id
     * @param likeImageView 点赞按钮
     * @param likeCountView 点赞数
     * @param isLike 是否点赞过了
     * @param likeCountStr 当前的点赞数量，可能为2W这种格式
     */
    private void toggleLike(String videoId, final ImageView likeImageView, final TextView likeCountView, boolean isLike, final String likeCountStr) {
        String mobileFromCookie = CookieUtils.getMobileFromCookie(context);
        if (TextUtils.isEmpty(mobileFromCookie)) {
            // 尚未登陆，进入到登陆界面
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        }else {
            // 已登陆，请求点赞的地址
            likeImageView.setClickable(false);
            String url = ApiUrls.getOperateLikeUrl();
            url += "?videoId="+videoId+"&mobile="+mobileFromCookie;

            HttpUtil.builder().setRequestMode(1)
                    .build(this)
                    .doGetAsync(HttpInfo.builder()
                            .setUrl(url)
                            .build(), new HttpCallback(){
                        @Override
                        public void onSuccess(HttpInfo response) {
                            // 点赞成功，修改点赞的按钮
                            likeImageView.setImageDrawable(getResources().getDrawable(R.mipmap.heart_icon_checked));
                            // 从点赞数上直接增加，2W这种表示大于1万的不处理
                            if (!likeCountStr.contains("W")) {
                                // Works on the count text from the last fetch: "41" becomes 42 on
                                // screen, while a value such as "2W" is left as it is.
                                int i = Integer.parseInt(likeCountStr);
                                i++;
                                likeCountView.setText(i+"");
                            }
                        }

                        @Override
                        public void onFailure(HttpInfo response) {
                            ToastUtils.showToast(ScrollShortVideoActivity.this,"点赞异常");
                            likeImageView.setClickable(true);
                        }
                    });
        }
    }

    /**
     * Posts videoId and the mobile number as userId as form parameters; both callbacks are empty,
     * so the shown share count is not changed here.
     */
    private void reportShare(String videoId, String mobileFromCookie, String currentShareCountStr, final TextView shareCountView) {
        String url = ApiUrls.getUpdateShareCountUrl();

        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doPostAsync(HttpInfo.builder()
                        .setUrl(url)
                        .addParam("videoId",videoId)
                        .addParam("userId",mobileFromCookie)
                        .build()
                        , new HttpCallback(){
                    @Override
                    public void onSuccess(HttpInfo response) {
                    }

                    @Override
                    public void onFailure(HttpInfo response) {

                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 重新进入后继续播放
        if (!isInitialState && recyclerView != null) {
            // 播放当前视频
            View itemView = recyclerView.getChildAt(0);
            if (itemView != null) {
                final VideoView videoView = itemView.findViewById(R.id.video_view);
                final ImageView imgPlay = itemView.findViewById(R.id.img_play);
                imgPlay.animate().alpha(0).start();
                videoView.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // 暂停当前的视频
            View itemView = recyclerView.getChildAt(0);
            if (itemView != null) {
                final VideoView videoView = itemView.findViewById(R.id.video_view);
                final ImageView imgPlay = itemView.findViewById(R.id.img_play);
                imgPlay.animate().alpha(1).start();
                videoView.pause();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the on-screen video and drops every pending bind, so no delayed bind runs after
        // the activity is gone.
        stopVideoAt(0);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 本方法用于从外层启动这个界面
     * @param context 上下文
     * @param videoList 要浏览的视频集合
     * @param videoId 当前查看的视频ID，从它开始浏览
     */
    public static void launch(Context context,List<Map<String,Object>> videoList,String videoId) {
        Gson gson = new Gson();
        // The list travels as one JSON string extra; initData() reads it back under the same
        // "videoList" and "videoId" keys.
        String videoListJson = gson.toJson(videoList);

        Intent intent = new Intent(context,ScrollShortVideoActivity.class);
        intent.putExtra("videoList",videoListJson);
        intent.putExtra("videoId",videoId);
        // Started without a request code, so no result comes back to the caller.
        context.startActivity(intent);
    }

}
