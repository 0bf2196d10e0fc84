/*
 * Makes a RecyclerView turn one full page per fling by attaching a PagerSnapHelper, and reports
 * page events to a PageChangeListener. Every scroll call stores its delta in drift, which gives
 * the direction for both page callbacks. When scrolling settles, the snapped view's position
 * becomes shownPosition and onPageSelected fires; when that page's view later leaves the window,
 * onPageRelease fires. onInitComplete fires once, after the first layout that has children while a
 * listener is set; if no listener is set yet, it waits for a later layout.
 */
package com.quarilix.lianjinapp.viewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 一次翻一整页的 LinearLayoutManager
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {
    private PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
    private PageChangeListener pageChangeListener;
    private boolean initialized = false;
    // 最近一次滑动的位移, >= 0 为向下一页
    private int drift;
    // 屏幕上的页面; 只有它离开时才通知释放, 多布局出来的页面离开不算
    private int shownPosition = 0;

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            // A drift of 0, as before any scroll, counts as moving to the next page.
            if (pageChangeListener != null && getPosition(view) == shownPosition) {
                pageChangeListener.onPageRelease(drift >= 0, shownPosition);
            }
        }
    };

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        pagerSnapHelper.attachToRecyclerView(view);
        // Removing before adding keeps a single registration when the manager is attached to a
        // window again.
        view.removeOnChildAttachStateChangeListener(attachStateListener);
        view.addOnChildAttachStateChangeListener(attachStateListener);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // 第一次有页面布局出来时通知
        if (!initialized && getChildCount() > 0 && pageChangeListener != null) {
            initialized = true;
            pageChangeListener.onInitComplete();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && pageChangeListener != null) {
            // shownPosition is updated before the callback, so a later detach of this page reports
            // the page that was actually shown.
            View view = pagerSnapHelper.findSnapView(this);
            if (view != null) {
                shownPosition = getPosition(view);
                pageChangeListener.onPageSelected(getPosition(view), drift >= 0);
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only the sign is used later: a positive dy or dx means moving toward later items.
        drift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
