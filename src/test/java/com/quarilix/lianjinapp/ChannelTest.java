/*
 * Drives ChannelActivity against the local server. The activity shows five categories and a
 * two-column grid of the selected channel's videos, pages through them with pageOffset, and opens
 * ScrollShortVideoActivity when a cell is tapped. Switching category clears the grid and loads
 * that channel from the start. The test also covers a channel with no videos and a reply that is
 * not JSON. The titles helper reads the grid only once loading is over.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.quarilix.lianjinapp.activity.ChannelActivity;
import com.quarilix.lianjinapp.activity.ScrollShortVideoActivity;
import com.quarilix.lianjinapp.comm.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** ChannelActivity's categories, the paged 2-column grid, and a tap into the scroll player. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** The grid's titles in adapter order, once the grid is laid out and no request is pending. */
    private static List<String> titles(XRecyclerView grid, View loading) {
        // The first wait needs an adapter and a hidden loading view. The 500 ms of posted tasks
        // after it can lay out cells or start a further load, so the second wait makes sure that
        // load is over too before reading.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && loading.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a cell not laid out, so this needs
            // every item on screen. That holds for the few rows these channels have.
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) cell.findViewById(R.id.channel_detail_title_id)).getText().toString());
        }
        return titles;
    }

    @Test
    public void channelsPageSwitchAndOpenTheScrollPlayer() {
        String base = AppTestSupport.startServer();
        ChannelActivity a = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        View loading = a.findViewById(R.id.channelLoadingId);
        XRecyclerView grid = a.findViewById(R.id.channel_detail_recy_id);
        RecyclerView categories = a.findViewById(R.id.channel_recy_id);
        // Five categories, the first labelled 餐厅.
        assertEquals(5, categories.getAdapter().getItemCount());
        assertEquals("餐厅", ((TextView) categories.getChildAt(0).findViewById(R.id.channel_item_text_id)).getText().toString());

        // the first channel in two columns; offset 0 gave both rows, so the offset moved on by 20
        assertEquals(List.of("山城老火锅，麻辣鲜香一口入魂", "九宫格火锅，牛油锅底香气扑鼻"), titles(grid, loading));
        View v1 = grid.findViewHolderForAdapterPosition(0).itemView;
        View v2 = grid.findViewHolderForAdapterPosition(1).itemView;
        // The two cells share a top edge and v1 lies left of v2, which means they sit side by side
        // in one row of two columns.
        assertTrue(v1.getLeft() < v2.getLeft() && v1.getTop() == v2.getTop());
        assertEquals(20, (int) ReflectionHelpers.getField(a, "pageOffset"));

        // scrolled to the end: the page at offset 20 is empty, the offset stays and the grid too
        XRecyclerView.LoadingListener more = ReflectionHelpers.getField(grid, "loadingListener");
        more.onLoadMore();
        // The loading view shows as soon as the load starts, before any reply.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(2, titles(grid, loading).size());
        assertEquals(20, (int) ReflectionHelpers.getField(a, "pageOffset"));

        v2.performClick();
        // The shadow records the started intent instead of launching the activity.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ScrollShortVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v2", open.getStringExtra("videoId"));
        // videoList is passed as text holding the loaded items, so the quoted id "v1" must appear
        // in it.
        assertTrue(open.getStringExtra("videoList").contains("\"v1\""));

        // 休闲 asks for its type 休闲娱乐: the grid is cleared and shows that channel from offset 0
        categories.getChildAt(2).performClick();
        // The grid is emptied at once on the click, before the new channel's reply comes.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(List.of("周末密室逃脱，烧脑又刺激"), titles(grid, loading));
        // One item from offset 0 still moves the offset to 20, so the offset advances by the page
        // size, not by the number of items.
        assertEquals(20, (int) ReflectionHelpers.getField(a, "pageOffset"));

        // 酒店 has no videos: the grid shows no cells
        categories.getChildAt(3).performClick();
        assertEquals(List.of(), titles(grid, loading));
        // No cells are laid out at all, not merely cells with empty titles.
        assertEquals(0, grid.getChildCount());

        // the highlighted row's holder recycled for another row takes that row's colour
        RecyclerView.ViewHolder selected = categories.findViewHolderForAdapterPosition(3);
        // Row 3 was just clicked and is highlighted. Binding its holder for row 4 must set row 4's
        // normal colour, so the colour comes from the bound position and not from what the holder
        // last showed.
        categories.getAdapter().bindViewHolder(selected, 4);
        assertEquals(a.getResources().getColor(R.color.color_acaaaa), ((TextView) selected.itemView.findViewById(R.id.channel_item_text_id)).getCurrentTextColor());

        // a reply that is not JSON (an error page) shows nothing and hides the loading view
        AppConfig.baseUrl = base + "app/";
        categories.getChildAt(0).performClick();
        assertEquals(List.of(), titles(grid, loading));
    }
}
