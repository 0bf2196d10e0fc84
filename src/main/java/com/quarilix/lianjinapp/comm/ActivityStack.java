/*
 * Tracks open activities in push order so they can all be finished at once. It is an eagerly
 * created singleton over a plain ArrayList with no synchronization. Pushing the same activity
 * twice keeps both entries.
 */
package com.quarilix.lianjinapp.comm;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面栈, 用于一次关闭所有页面
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private List<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    // 移出并关闭一个页面
    public void finishActivity(Activity activity) {
        // Removes only the first matching entry, then finishes the activity even if it was never
        // pushed.
        activities.remove(activity);
        activity.finish();
    }

    // 关闭所有页面
    public void finishAllActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // The list is cleared after the loop rather than during it, so the iteration never sees
        // the list change under it.
        activities.clear();
    }
}
