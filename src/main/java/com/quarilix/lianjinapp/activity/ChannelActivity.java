/*
 * Shows a horizontal strip of fixed channels above a two-column staggered grid of short videos,
 * fetched page by page from the server for the selected channel, plus bottom-menu buttons that
 * switch to other screens. onCreate builds the channel list, whose click handler resets
 * pageOffset, clears the shared videos list and calls loadVideos with the channel's "type" value.
 * The first loadVideos call uses refresh false, so its response builds the grid through
 * initVideoList once a non-empty page arrives. Later pages come from the grid's load-more callback
 * and are appended to the same videos list that the adapter and the item click handler read.
 * Pressing back twice within two seconds calls ActivityStack's finishAllActivities.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.ChannelAdapter;
import com.quarilix.lianjinapp.adapter.ChannelDetailAdapter;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;
import com.quarilix.lianjinapp.widget.GridSpaceDecoration;
import com.quarilix.lianjinapp.widget.OnItemClickListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelActivity extends HygBaseActivity {

    //频道列的表数据
    private List<Map<String, Object>> categories;
    //视频数据列表
    private List<Map<String, Object>> videos;
    //频道列表适配器
    private ChannelAdapter categoryAdapter;
    //每个频道下面视频列表适配器
    private ChannelDetailAdapter videoAdapter;
    //频道列表组
    private RecyclerView categoryRecycler;
    //频道内容列表
    private XRecyclerView videoRecycler;
    //加载更多
    private boolean loadingMore = false;
    //上下文
    private Context context;
    //分页偏移量
    private int pageOffset = 0;
    //分页大小
    private int pageSize = 20;
    //退出标志
    private long lastBackPressTime = 0;
    //当前频道
    private String currentType = "餐厅";
    //内容的View
    private View contentView;
    //加载动画
    AVLoadingIndicatorView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with ActivityStack, the same stack whose finishAllActivities
        // onKeyDown calls on a second back press.
        ActivityStack.getInstance().pushActivity(this);
        context = this;
        // The layout is inflated by hand so the loading indicator can be found and raised to the
        // front of its parent before the view becomes the content.
        contentView = View.inflate(this, R.layout.activity_channel, null);
        //加载动画
        loadingView = contentView.findViewById(R.id.channelLoadingId);
        loadingView.bringToFront();
        setContentView(contentView);
        // Must run after setContentView, because initCategoryList and the first loadVideos look up
        // views and the loading indicator in this layout.
        initCategories();
    }

    /**
     * 初始化频道列表
     */
    private void initCategories() {

        //频道列表
        categories = new ArrayList<>();
        //餐厅
        Map<String, Object> restaurant = new HashMap<String, Object>();
        // Each channel map carries an image resource and a "text" label handed to ChannelAdapter,
        // and a "type" that is sent as the channel parameter; only the leisure entry's type (休闲娱乐)
        // differs from its label.
        restaurant.put("image", R.drawable.meishi);
        restaurant.put("text", "餐厅");
        restaurant.put("type", "餐厅");
        categories.add(restaurant);
        //旅游
        HashMap<String, Object> travel = new HashMap<String, Object>();
        travel.put("image", R.drawable.jingdian);
        travel.put("text", "旅游");
        travel.put("type", "旅游");
        categories.add(travel);
        //休闲
        HashMap<String, Object> leisure = new HashMap<String, Object>();
        leisure.put("image", R.drawable.wanle);
        leisure.put("text", "休闲");
        leisure.put("type", "休闲娱乐");
        categories.add(leisure);
        //酒店
        HashMap<String, Object> hotel = new HashMap<String, Object>();
        hotel.put("image", R.drawable.jiudian);
        hotel.put("text", "酒店");
        hotel.put("type", "酒店");
        categories.add(hotel);
        //购物
        HashMap<String, Object> shopping = new HashMap<String, Object>();
        shopping.put("image", R.drawable.gouwu);
        shopping.put("text", "购物");
        shopping.put("type", "购物");
        categories.add(shopping);

        //初始化频道
        initCategoryList(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked entry's "type", not its label, becomes the channel for this request
                // and every later page request, including load-more.
                currentType = (String) categories.get(position).get("type");
                //重置分页
                pageOffset = 0;
                // Clearing and notifying before the request empties the grid at once, so the old
                // channel's items are not shown while the new page loads; the list object is
                // reused rather than replaced because it is the one passed to the video adapter's
                // constructor.
                if(videos == null){
                    videos = new ArrayList<>();
                }
                //先清空视频列表再加载视频
                videos.clear();
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
                // refresh true makes the response notify the existing adapter; if no adapter
                // exists yet because no page has arrived so far, loadVideos builds the grid
                // instead.
                loadVideos(true,currentType);
            }
        });
        //初始化视频列表，如果为空，加载视频
        if (videos == null) {
            videos = new ArrayList<>();
        }
        // Only this first load uses refresh false, which makes a successful response build the
        // grid through initVideoList.
        if(videos.size() == 0) {
            loadVideos(false, currentType);
        }
    }

    /**
     * 初始化频道列表
     * @param listener
     */
    private void initCategoryList(OnItemClickListener listener) {
        categoryRecycler = findViewById(R.id.channel_recy_id);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        //设置为横向
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryRecycler.setLayoutManager(manager);
        categoryAdapter = new ChannelAdapter(this, categories, listener);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    /**
     * 检索商品
     * @param view
     */
    public void toSearch(View view) {
        SearchActivity.start(context);
    }

    /**
     * 加载视频数据
     * @param refresh 是否刷新
     * @param channel 频道
     */
    private void loadVideos(final boolean refresh,String channel) {
        //显示加载动画
        loadingView.smoothToShow();
        String url = ApiUrls.getShortVideoListByChannelUrl();
        // pageNum carries the running item offset, not a page index: with pageSize 20, the first
        // three successful requests send 0, 20 and 40.
        HttpUtil.builder().setRequestMode(1).build(this)
                .doPostAsync(HttpInfo.builder().setUrl(url)
                        .addParam("pageNum", String.valueOf(pageOffset))
                        .addParam("pageSize",String.valueOf(pageSize))
                        .addParam("channel",channel)
                        .build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String jsonResult = response.getResponseText();
                        Gson gson = new Gson();
                        List<Map<String, Object>> resultList;
                        try {
                            // Gson reads a JSON array into a List of maps, with JSON numbers as
                            // Double; malformed JSON ends up on the same path as an empty page.
                            resultList = gson.fromJson(jsonResult, List.class);
                        } catch (JsonSyntaxException e) {
                            resultList = null;
                        }
                        // An empty, null or unreadable page leaves pageOffset unchanged, so the same
                        // offset is requested next time.
                        if(resultList == null || resultList.size() == 0){
                            //隐藏加载动画
                            loadingView.smoothToHide();
                            return;
                        }
                        // The offset advances by a full pageSize whatever the page length, so a
                        // 7-item page still moves pageOffset from 20 to 40.
                        videos.addAll(resultList);
                        pageOffset += pageSize;
                        // refresh false, or no adapter yet, goes through initVideoList, which
                        // makes a new adapter and attaches the layout manager, listeners and item
                        // decoration to the grid.
                        if (refresh && videoAdapter != null) {
                            videoAdapter.notifyDataSetChanged();
                        } else {
                            initVideoList();
                        }
                        //隐藏加载动画
                        loadingView.smoothToHide();

                    }
                    @Override
                    public void onFailure(HttpInfo response) {
                        //隐藏加载动画
                        loadingView.smoothToHide();
                    }
                });

    }

    /**
     * 初始化视频列表
     */
    private void initVideoList() {

        // Ignores a position past the end of the list, then opens the full-screen player with the
        // whole videos list and the clicked item's videoId.
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(videos == null || videos.size() <= position){
                    return;
                }
                Map<String, Object> data = videos.get(position);
                String videoId = (String) data.get("videoId");
                ScrollShortVideoActivity.launch(context,videos,videoId);
            }
        };
        videoAdapter = new ChannelDetailAdapter(context, videos,listener);

        videoRecycler = findViewById(R.id.channel_detail_recy_id);
        // Two vertical columns of varying height; GAP_HANDLING_NONE leaves column gaps unfilled,
        // so the scroll listener below calls invalidateSpanAssignments on each scroll state change
        // to recompute which column each item takes.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setLoadingMoreProgressStyle(17);
        videoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //重新计算各列的item分配
                layoutManager.invalidateSpanAssignments();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //加载更多后回到顶部时刷新列表
                if (loadingMore) {
                    StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    int[] firstPositions = manager.findFirstVisibleItemPositions(null);
                    if(firstPositions != null && firstPositions[0] == 0){
                        if(videoAdapter != null) {
                            loadingMore = false;
                            videoAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        videoRecycler.setAdapter(videoAdapter);
        GridSpaceDecoration decoration = new GridSpaceDecoration(4);
        videoRecycler.addItemDecoration(decoration);
        videoRecycler.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // This only calls videoRecycler.refreshComplete(). Pull-to-refresh is disabled below anyway.
                videoRecycler.refreshComplete();
            }

            @Override
            public void onLoadMore() {
                // This requests the next page of the current channel with refresh true, so the
                // adapter is notified instead of rebuilt. videoRecycler.loadMoreComplete() is called right away,
                // before the response arrives.
                loadVideos(true,currentType);
                videoRecycler.loadMoreComplete();
            }
        });
        videoRecycler.setPullRefreshEnabled(false);
    }

    //底部菜单切换
    public void toRecommend(View view) {
        // Switches to ShortVideoActivity and finishes this screen so it is not left underneath.
        Intent intent = new Intent(this,ShortVideoActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void toRec(View view) {
        // A missing or empty mobile number in the cookie sends the user to MerchantActivity with
        // the "app/shortVideo" path, otherwise with "app/pointDesc".
        if(TextUtils.isEmpty(CookieUtils.getMobileFromCookie(context))){
            MerchantActivity.startWithRedirect(context,"2","app/shortVideo");
        }else{
            MerchantActivity.startWithRedirect(context,"2","app/pointDesc");
        }

    }

    public void toShortVideo(View view) {
    }

    public void toInterest(View view) {
        Intent intent = new Intent(this,MainActivity.class);
        //开始感兴趣的 下标
        intent.putExtra("menuIndex",2);
        startActivity(intent);
        // overridePendingTransition(0,0) right after startActivity removes the switch animation,
        // so the menu change looks instant.
        overridePendingTransition(0,0);
        this.finish();
    }

    public void toFinance(View view) {
        Intent intent = new Intent(this,MainActivity.class);
        //菜单下标
        intent.putExtra("menuIndex",4);
        startActivity(intent);
        overridePendingTransition(0,0);
        this.finish();
    }

    public void toOwn(View view) {
        // Same cookie check as toRec: with no mobile number it opens MerchantActivity, otherwise
        // it moves to MainActivity on menu index 5 and finishes this screen.
        if(TextUtils.isEmpty(CookieUtils.getMobileFromCookie(context))){
            MerchantActivity.startWithRedirect(context,"2","app/shortVideo");
        }else{
            Intent intent = new Intent(this,MainActivity.class);
            //菜单下标
            intent.putExtra("menuIndex",5);
            startActivity(intent);
            overridePendingTransition(0,0);
            this.finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the back key's ACTION_DOWN is handled here, and it returns true so the default back
        // behaviour never finishes this screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press more than 2000 ms after the last one only shows the toast and restarts the
            // window; presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms give a
            // second toast.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                ActivityStack.getInstance().finishAllActivities();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
