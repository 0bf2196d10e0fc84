/*
 * Lays out items for a two-column staggered grid, each with a cover image and a description. Every
 * card is sized from the screen width: the image takes half the width less a margin and keeps the
 * item's own width-to-height ratio. The card then adds room for the text, based on title length.
 * Glide loads the cover at exactly that size, and a click passes the row position, kept as the
 * view tag, to the listener.
 */
package com.quarilix.lianjinapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class ChannelDetailAdapter extends RecyclerView.Adapter<ChannelDetailAdapter.ChannelDetailViewHolder> implements View.OnClickListener {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> items = null;
    private OnItemClickListener listener = null;
    private Context context;
    private double screenWidth = 0;

    public class ChannelDetailViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        LinearLayout container;

        public ChannelDetailViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.parentChannelDetailId);
            image = view.findViewById(R.id.channel_detail_img_id);
            title = view.findViewById(R.id.channel_detail_title_id);
        }
    }

    public ChannelDetailAdapter(Context context, List<Map<String, Object>> items, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.listener = listener;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Integer division happens before the value becomes a double, so a 1080-pixel screen gives
        // (1080 - 8) / 2 = 536.
        this.screenWidth = (width - 8) / 2;
    }

    @Override
    public ChannelDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.channel_detail_item_view_pager, parent, false);
        view.setOnClickListener(this);
        return new ChannelDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChannelDetailViewHolder holder, final int position) {
        holder.itemView.setTag(position);

        String title = (String) items.get(position).get("describes");
        holder.title.setText(title);

        String coverUrl = items.get(position).get("coverUrl") + "";

        String heightStr = items.get(position).get("height")+"";
        String widthStr = items.get(position).get("width") + "";
        // Width and height may be stored as numbers or as text, since both go through their string
        // form into parseDouble.
        double height = Double.parseDouble(heightStr);
        double width = Double.parseDouble(widthStr);
        // The image keeps the source ratio: width 400 and height 600 with 536 give a scale of 1.34
        // and an image height of 804.
        double scale = screenWidth / width;
        double imageHeight = height * scale;
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
        imageParams.width = (int) screenWidth;
        imageParams.height = (int) (imageHeight);
        holder.image.setLayoutParams(imageParams);
        StaggeredGridLayoutManager.LayoutParams containerParams = (StaggeredGridLayoutManager.LayoutParams) holder.container
                .getLayoutParams();
        // The card is 6 pixels wider than the image. Its height is the image height plus 6 plus a
        // text allowance, so a 20-character title gives 804 + 6 + 110 = 920.
        containerParams.width = imageParams.width + 6;
        // 标题越长，给文字留的高度越多
        if(title.length()<18)
            containerParams.height = imageParams.height + 6 + 80;
        else if(title.length()<36)
            containerParams.height = imageParams.height + 6 + 110;
        else
            containerParams.height = imageParams.height + 6 + 140;
        holder.container.setLayoutParams(containerParams);
        // override makes Glide decode the cover at the computed size, matching the laid-out image.
        Glide.with(context).load(coverUrl).override(imageParams.width, imageParams.height).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View view) {
        listener.onItemClick(view, (int) view.getTag());
    }
}
