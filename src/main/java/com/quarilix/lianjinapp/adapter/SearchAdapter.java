/*
 * Shows search results grouped by title, each row carrying a type label, a count and a horizontal
 * strip of covers drawn by SearchItemAdapter. Tapping the row header opens SearchAllActivity for
 * that title and type. Tapping a cover posts the group's title and type to the video query URL. On
 * success the JSON reply is parsed into a list, and ScrollShortVideoActivity is launched with it
 * and the tapped cover's videoId; on failure a toast is shown.
 */
package com.quarilix.lianjinapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.activity.ScrollShortVideoActivity;
import com.quarilix.lianjinapp.activity.SearchAllActivity;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> items = null;
    private Context context;
    private Activity activity;

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recycler;
        TextView title, type, count;
        View container;

        public SearchViewHolder(View view) {
            super(view);
            recycler = view.findViewById(R.id.search_item_recy_id);
            title = view.findViewById(R.id.search_item_title_id);
            type = view.findViewById(R.id.search_item_type_id);
            count = view.findViewById(R.id.search_item_count_id);
            container = view.findViewById(R.id.search_item_linear_id);
        }
    }

    public SearchAdapter(Context context, Activity activity, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_item_view, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder holder, final int position) {
        // The covers for this group; the same list feeds the nested adapter and is indexed by
        // openVideo.
        final List<Map<String, Object>> itemData = (List<Map<String, Object>>) items.get(position).get("itemData");
        holder.title.setText("" + items.get(position).get("title"));
        // The type is compared as text, so both the number 2 and the string "2" label the row as a
        // shop, and any other value labels it as goods.
        if("2".equals("" + items.get(position).get("type")))
            holder.type.setText("店铺");
        else
            holder.type.setText("商品");
        // A count of 12 shows "12W+ >".
        holder.count.setText(items.get(position).get("count") + "W+ >");
        // A new click handler is set on each bind, so a recycled row opens the group it currently
        // shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchAll(position);
            }
        });

        final RecyclerView recycler = holder.recycler;
        // Each bind makes a fresh horizontal layout manager and SearchItemAdapter for the nested
        // list, replacing those of the group the recycled row showed before.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);

        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                openVideo(position, pos, itemData);
            }
        };
        SearchItemAdapter adapter = new SearchItemAdapter(context, itemData, listener);
        recycler.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * position picks the group, which supplies title and type; pos picks the tapped cover within
     * itemData, which supplies the videoId.
     */
    private void openVideo(int position, int pos, List<Map<String,Object>> itemData) {
        String title = "" + items.get(position).get("title");
        String type = items.get(position).get("type") + "";
        String videoId = "" + itemData.get(pos).get("videoId");
        loadVideoList(title, videoId, type);
    }

    private void openSearchAll(int position) {
        String title = "" + items.get(position).get("title");
        String type = items.get(position).get("type") + "";
        SearchAllActivity.start(context, type, title);
    }

    private void loadVideoList(String title, final Object videoId, String type) {
        String url = ApiUrls.getVideoQueryBySingleGroupUrl();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo result) {
                // 跳转到视频列表页面
                String responseBody = result.getResponseText();
                Gson gson = new Gson();
                // Parsing into a raw List lets Gson choose the element types, so JSON objects
                // arrive as maps.
                List videoDataList = gson.fromJson(responseBody, List.class);
                ScrollShortVideoActivity.launch(context, videoDataList, videoId + "");
            }

            @Override
            public void onFailure(HttpInfo result) {
                // The toast uses the Activity passed to the constructor rather than the context.
                ToastUtils.showToast(activity, "网络异常,请稍后再试");
            }
        };
        HttpUtil.builder()
                .setRequestMode(1)
                .build(this)
                .doPostAsync(HttpInfo.builder().setUrl(url)
                        .addParam("title", title)
                        .addParam("type", type).build(), callback);
    }
}
