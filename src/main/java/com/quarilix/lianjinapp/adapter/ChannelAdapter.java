/*
 * Shows a list of channels, each map giving an image resource, a title and a type label, and keeps
 * one row's title highlighted. The adapter itself is the click listener of every row. Binding
 * stores the row position as the view tag and records which title is highlighted. A click
 * recolours the old and new titles, records the new position and passes it to the listener.
 */
package com.quarilix.lianjinapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> implements View.OnClickListener {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> items = null;
    private OnItemClickListener listener = null;
    /**
     * The title TextView now shown in the selected colour, reset to grey on the next click.
     */
    private TextView selectedText = null;
    private int selectedPosition = 0;
    private Context context;
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, type;

        public ChannelViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.channel_item_image_id);
            title = view.findViewById(R.id.channel_item_text_id);
            type = view.findViewById(R.id.channel_item_type_id);
        }
    }

    public ChannelAdapter(Context context, List<Map<String, Object>> items, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.channel_item_view_pager, parent, false);
        view.setOnClickListener(this);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {
        // The image value is turned into text and then parsed, so it may be stored as a number or
        // as digit text; any other value throws NumberFormatException.
        holder.image.setImageResource(Integer.parseInt(items.get(position).get("image") + ""));
        String msg = items.get(position).get("text") + "";
        holder.title.setText(msg);
        // Row 0 is selected until another row is clicked. A recycled holder takes the colour of
        // the row it is bound to, and the selected row's title becomes the one to reset.
        if (position == selectedPosition) {
            this.selectedText = holder.title;
            holder.title.setTextColor(context.getResources().getColor(R.color.tab_selected_color));
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.color_acaaaa));
        }
        holder.type.setText("" + items.get(position).get("type"));
        // The tag is the position that onClick reads back and hands to the listener.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View view) {
        if (null != this.selectedText) {
            this.selectedText.setTextColor(context.getResources().getColor(R.color.color_acaaaa));
        }
        // The title is looked up inside the clicked row, so the new highlight shows at once
        // without rebinding.
        TextView selectedText = view.findViewById(R.id.channel_item_text_id);
        selectedText.setTextColor(context.getResources().getColor(R.color.tab_selected_color));
        this.selectedText = selectedText;
        this.selectedPosition = (int) view.getTag();
        listener.onItemClick(view, (int) view.getTag());
    }
}
