/*
 * Checks SearchActivity's grouped results and SearchAllActivity's single-group list against the
 * stub server, and that both turn a tap into the right next screen. Rows arrive through a server
 * reply and are laid out later, so list() waits for the adapter and then idles the looper. next()
 * waits for a started screen because some taps start one only after a reply. The last test points
 * the app's base URL at an unreachable address to get the failure toasts, then restarts the server
 * in a finally block.
 */
package com.quarilix.lianjinapp;

import static com.quarilix.lianjinapp.ScrollPlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.quarilix.lianjinapp.activity.ScrollShortVideoActivity;
import com.quarilix.lianjinapp.activity.SearchActivity;
import com.quarilix.lianjinapp.activity.SearchAllActivity;
import com.quarilix.lianjinapp.comm.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** SearchActivity's groups and SearchAllActivity's list of one group. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The list once its reply is in and it is laid out. */
    private static RecyclerView list(Activity a, int id) {
        // The adapter is set only once the reply arrives; the 500 ms idle that follows lets the
        // rows be laid out so getChildAt finds them.
        RecyclerView list = a.findViewById(id);
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list;
    }

    private static Intent next(Activity a, Class<?> screen) {
        // Polls rather than reading once, since the screen may be started only after a reply.
        AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static SearchAllActivity searchAll(String type, String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchAllActivity.start(host, type, title);
        // Built from the intent the start helper produced, so the type and title extras arrive
        // exactly as the activity expects.
        return Robolectric.buildActivity(SearchAllActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void groupsOpenTheirListAndCoversOpenThePlayer() {
        AppTestSupport.startServer();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView groups = list(a, R.id.search_recy_id);
        View hotpot = groups.getChildAt(0);
        View travel = groups.getChildAt(1);
        assertEquals("火锅 商品 2W+ >", text(hotpot, R.id.search_item_title_id) + " " + text(hotpot, R.id.search_item_type_id) + " " + text(hotpot, R.id.search_item_count_id));
        assertEquals("旅游 店铺 2W+ >", text(travel, R.id.search_item_title_id) + " " + text(travel, R.id.search_item_type_id) + " " + text(travel, R.id.search_item_count_id));
        RecyclerView strip = hotpot.findViewById(R.id.search_item_recy_id);
        // The hotpot group's strip of video covers holds two items.
        assertEquals(2, strip.getChildCount());

        // Tapping the travel group's header opens its full list with type "2" and the group's
        // title.
        travel.findViewById(R.id.search_item_linear_id).performClick();
        Intent all = next(a, SearchAllActivity.class);
        assertEquals("2 旅游", all.getStringExtra("type") + " " + all.getStringExtra("title"));

        strip.getChildAt(1).performClick();
        Intent play = next(a, ScrollShortVideoActivity.class);
        assertEquals("v2", play.getStringExtra("videoId"));
        // The player receives the tapped video's id together with the whole group as a JSON list,
        // which is why v1 also appears in it.
        assertTrue(play.getStringExtra("videoList").contains("\"v1\""));
    }

    @Test
    public void searchAllMasksNamesRoundsAvatarsAndOpensThePlayer() {
        AppTestSupport.startServer();
        SearchAllActivity a = searchAll("2", "店");
        assertEquals("店", text(a.getWindow().getDecorView(), R.id.search_all_title_id));
        RecyclerView rows = list(a, R.id.search_all_recy_id);
        View hotel = rows.getChildAt(0);
        View shoes = rows.getChildAt(1);
        // The hotel row's user name is shown masked, while the nickname in the shoes row passes
        // through unchanged.
        assertEquals("1388002 江景大床房，推窗就是江景", text(hotel, R.id.search_all_item_name_id) + " " + text(hotel, R.id.search_all_item_title_id));
        assertEquals("旅行家 新款运动鞋开箱，轻便又透气", text(shoes, R.id.search_all_item_name_id) + " " + text(shoes, R.id.search_all_item_title_id));
        // round avatars; the user without one gets the bundled default image
        for (View row : new View[]{hotel, shoes}) {
            ImageView head = row.findViewById(R.id.search_all_item_head_id);
            // Glide sets the drawable asynchronously, so each row waits for it to become a
            // RoundedBitmapDrawable before checking that it is circular.
            AppTestSupport.waitFor(() -> head.getDrawable() instanceof RoundedBitmapDrawable);
            assertTrue(((RoundedBitmapDrawable) head.getDrawable()).isCircular());
            Object image = ReflectionHelpers.getField(head.getTag(), "model"); // what Glide was asked to load
            // Only the row whose user has no avatar asks Glide for R.drawable.header_10.
            assertEquals(row == shoes, Integer.valueOf(R.drawable.header_10).equals(image));
        }

        hotel.performClick();
        assertEquals("v5", next(a, ScrollShortVideoActivity.class).getStringExtra("videoId"));
    }

    @Test
    public void failedRepliesShowAToast() {
        AppTestSupport.startServer();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The cover is taken while the server is still reachable, so that the tap below is the
        // request that fails.
        View cover = ((RecyclerView) list(search, R.id.search_recy_id).getChildAt(0).findViewById(R.id.search_item_recy_id)).getChildAt(0);
        // No server answers at this address, so every request fails.
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        try {
            cover.performClick();
            AppTestSupport.waitFor(() -> "网络异常,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
            // Resetting stops the second wait from passing on the toast left by the first failure.
            ShadowToast.reset();
            searchAll("1", "火锅");
            AppTestSupport.waitFor(() -> "网络异常,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even when a wait fails, so later tests find a started server again.
            AppTestSupport.startServer();
        }
    }
}
