/*
 * Draws the row of cover thumbnails nested inside each SearchAdapter row, loading each item's
 * coverUrl with Glide. The adapter is the click listener of every thumbnail. Binding stores the
 * position as the view tag, and a click hands that position to the listener, which SearchAdapter
 * uses to pick the videoId.
 */
package com.quarilix.lianjinapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemAdapter.SearchItemViewHolder> implements View.OnClickListener {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> items = null;
    private OnItemClickListener listener = null;
    private Context context;

    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public SearchItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.search_item_item_iamge_id);
        }
    }

    public SearchItemAdapter(Context context, List<Map<String, Object>> items, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public SearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_item_item_view, parent, false);
        view.setOnClickListener(this);
        return new SearchItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SearchItemViewHolder holder, final int position) {

        // 加载图片
        Object url = items.get(position).get("coverUrl");
        Glide.with(context).load(url)
                .into(holder.image);
        // Setting the tag on each bind keeps it current when a holder is recycled for another
        // position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set in onBindViewHolder, so it is the position from the
        // last bind.
        listener.onItemClick(view, (int) view.getTag());
    }
}
