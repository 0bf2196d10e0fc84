/*
 * Binds a list of video maps to full-page items, each showing a cover image over a looping
 * CustomVideoView that starts playing as soon as its player is prepared. onCreateViewHolder and
 * onBindViewHolder delegate to createVideoViewHolder and bindVideoItem, and VideoViewHolder looks
 * up the views of item_view_pager once per holder. Each map is read for "coverUrl", "width",
 * "height" and "aliyunUrl". The list is kept by reference, so changes to it appear once the caller
 * notifies the adapter.
 */
package com.quarilix.lianjinapp.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ImageUtils;
import com.quarilix.lianjinapp.widget.CustomVideoView;

import java.util.List;
import java.util.Map;

/**
 * 视频播放
 */
public class VideoPagerAdapter extends RecyclerView.Adapter {
    private List<Map<String, Object>> mItems;

    private Context mContext;

    public VideoPagerAdapter(List<Map<String, Object>> items, Context context) {
        this.mItems = items;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createVideoViewHolder is the only factory and always returns a
        // VideoViewHolder.
        bindVideoItem((VideoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data exists.
        return mItems == null ? 0 : mItems.size();
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_pager, parent, false);

        return new VideoViewHolder(view);
    }

    public void bindVideoItem(VideoViewHolder holder, int position) {

        Map<String, Object> tempMap = mItems.get(position);
        String coverUrl = (String) tempMap.get("coverUrl");
        // Prefixing "" turns whatever the map holds, such as a Gson Double like 720.0 or a string,
        // into text that parseDouble reads; intValue then truncates, so 720.9 becomes 720.
        Double videoWidth = Double.parseDouble("" + tempMap.get("width"));
        Double videoHeight = Double.parseDouble("" + tempMap.get("height"));
        //视频宽高
        int mWidth = videoWidth.intValue();
        int mHeight = videoHeight.intValue();
        // A zero width or height falls back to 480 by 960, and these sizes feed both the cover
        // scaling and setVideo.
        if (mWidth == 0) {
            mWidth = 480;
        }
        if (mHeight == 0) {
            mHeight = 960;
        }
        final int[] videoSize = ImageUtils.getScaledSize(mContext, mWidth, mHeight);
        //显示封面图片
        Glide.with(mContext).load(coverUrl).override(videoSize[1], videoSize[0]).into(holder.thumbImage);
        String aliyunUrl = (String) tempMap.get("aliyunUrl");
        holder.videoView.setVideo(aliyunUrl, mWidth, mHeight);

        MediaPlayer[] players = new MediaPlayer[1];
        holder.playButton.animate().alpha(0f).start();
        // Recycled holders can keep a faded cover or a visible play button from an earlier bind,
        // so both are reset before the new video loads.
        holder.thumbImage.setVisibility(View.VISIBLE);
        holder.thumbImage.setAlpha(1f);
        holder.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                players[0] = mp;
                //设置视频循环播放
                mp.setLooping(true);
                // The cover fades out over 300 ms only once the first video frame renders while
                // playing, so it stays until video is actually on screen.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mp.isPlaying()) {
                    holder.thumbImage.animate().alpha(0).setDuration(300).start();
                }
                return true;
            }
        });

        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts automatically once the player is prepared, scaled to fit the
                // view.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                holder.videoView.start();
            }
        });

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            boolean playing = true;

            @Override
            public void onClick(View v) {
                // Tapping toggles playback: pausing fades the play button in, and resuming fades
                // it out again.
                if (holder.videoView.isPlaying()) {
                    holder.playButton.animate().alpha(1f).start();
                    holder.videoView.pause();
                    playing = false;
                } else {
                    holder.playButton.animate().alpha(0f).start();
                    holder.videoView.start();
                    playing = true;
                }
            }
        });

    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage,playButton,headImage,likeImage,contactImage;
        CustomVideoView videoView;
        RelativeLayout rootView;
        TextView likeCount,commentCount,shareCount,sale,tag,desc,productName,merchantSeq;
        ImageView commentImage,shareImage;
        /**
         * Looks up each child view once so that binding does not repeat findViewById for every
         * item.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbImage = itemView.findViewById(R.id.img_thumb);
            videoView = itemView.findViewById(R.id.video_view);
            playButton = itemView.findViewById(R.id.img_play);
            rootView = itemView.findViewById(R.id.root_view);
            headImage = itemView.findViewById(R.id.videoHeadImageId);
            contactImage = itemView.findViewById(R.id.videoContactImageId);
            likeImage = itemView.findViewById(R.id.videoLikeImageId);
            likeCount = itemView.findViewById(R.id.videoLikeId);
            commentImage = itemView.findViewById(R.id.videoCommentImageId);
            commentCount = itemView.findViewById(R.id.videoCommentId);
            shareImage = itemView.findViewById(R.id.videoShareImageId);
            shareCount = itemView.findViewById(R.id.videoShareId);
            productName  = itemView.findViewById(R.id.prdNameId);
            merchantSeq = itemView.findViewById(R.id.merchantSeqId);
            desc = itemView.findViewById(R.id.descId);
            sale = itemView.findViewById(R.id.saleId);
            tag = itemView.findViewById(R.id.tagId);

        }
    }




}
