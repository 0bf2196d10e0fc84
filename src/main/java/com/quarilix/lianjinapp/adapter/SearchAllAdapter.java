/*
 * Binds full search results, giving each row an author name, a round avatar, a description and a
 * cover image. Values are read from maps and turned into text by concatenation, so an absent or
 * null entry becomes the string "null", which the name and avatar checks catch. Rows share the
 * adapter as their click listener and carry their position as a tag, which a click forwards to the
 * listener.
 */
package com.quarilix.lianjinapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class SearchAllAdapter extends RecyclerView.Adapter<SearchAllAdapter.SearchAllViewHolder> implements View.OnClickListener {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> items = null;
    private OnItemClickListener listener = null;
    private Context context;

    public class SearchAllViewHolder extends RecyclerView.ViewHolder {
        ImageView image, head;
        TextView name, title;

        public SearchAllViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.search_all_item_name_id);
            title = view.findViewById(R.id.search_all_item_title_id);
            head = view.findViewById(R.id.search_all_item_head_id);
            image = view.findViewById(R.id.search_all_item_image_id);
        }
    }

    public SearchAllAdapter(Context context, List<Map<String, Object>> items, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public SearchAllViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_all_item_view, parent, false);
        view.setOnClickListener(this);
        return new SearchAllViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SearchAllViewHolder holder, final int position) {
        String nick = items.get(position).get("shortName") + "";
        // 没有昵称时显示截取后的用户名
        if("null".equals(nick)||nick.length()==0) {
            String tel = items.get(position).get("userName") + "";
            // Keeps the first three characters and everything from index 7 on, dropping indices 3
            // to 6, so "abcdefghijk" becomes "abchijk". The user name must have at least 7
            // characters, or substring throws.
            nick = tel.substring(0, 3) + tel.substring(7);
        }
        holder.name.setText(nick);

        String imageUrl = items.get(position).get("headImageUrl") + "";
        // 加载头像
        if("null".equals(imageUrl) || imageUrl.length()==0) {
            Glide.with(context).load(R.drawable.header_10).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.head) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder.head.setImageDrawable(circularBitmapDrawable);
                }
            });
        } else {
            Glide.with(context).load(imageUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.head) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder.head.setImageDrawable(circularBitmapDrawable);
                }
            });
        }
        holder.title.setText(items.get(position).get("describes") + "");

        // 加载图片
        Object url = items.get(position).get("coverUrl");
        Glide.with(context).load(url)
                .into(holder.image);
        // The tag is the position that onClick reads back.
        holder.itemView.setTag(position);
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
