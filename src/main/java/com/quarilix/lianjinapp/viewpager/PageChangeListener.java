package com.quarilix.lianjinapp.viewpager;

/**
 * 整页滑动列表的翻页回调
 */
public interface PageChangeListener {
    // 第一次布局完成
    void onInitComplete();

    // 页面离开屏幕, isNext 为向下一页滑动
    void onPageRelease(boolean isNext, int position);

    // 滑动停止后选中的页面
    void onPageSelected(int position, boolean isNext);
}
