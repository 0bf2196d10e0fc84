/*
 * Lets the user choose background music for a short video and returns the choice to the activity
 * that started it. onCreate sets the layout and then fetches the music list. The list view is
 * built only in the fetch callback, on success or failure, so the adapter sees the fetched
 * entries. The first entry is always a local no-music option with an empty URL. One AsyncPlayer
 * previews tracks, and selectedPosition remembers the highlighted row. The back key and the go
 * button both finish with result code 9555, reusing the launching intent so its shortVideoPath
 * extra returns with musicName and musicUrl.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.ApiUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicListActivity extends HygBaseActivity {

    /**
     * Index 0 is the local no-music entry and the rest come from the server's JSON. Every entry
     * must hold String values under "musicName" and "musicUrl", because the adapter casts them.
     */
    private List<Map<String, Object>> musicList = new ArrayList<>();

    Context context;
    ListView listView;
    MusicAdapter adapter;
    AsyncPlayer player;
    /**
     * -1 means no row is highlighted; otherwise it is the index of the row whose go button is
     * shown.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        setContentView(R.layout.activity_music_list);
        loadMusicList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // player is created only after the list request finishes, so it can still be null
            // here.
            if (player != null) {
                player.stop();
            }
            // Returns the launching intent, so the shortVideoPath extra goes back with the
            // no-music choice.
            Intent intent = getIntent();
            intent.putExtra("musicName", "不使用音乐");
            intent.putExtra("musicUrl", "");
            // Result code 9555 is not RESULT_OK; the caller checks only the request code and data.
            setResult(9555, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadMusicList() {
        Map<String, Object> map = new HashMap<>();
        map.put("musicName", "不使用音乐");
        map.put("musicUrl", "");
        musicList.add(map);
        String musicListUrl = ApiUrls.getMusicListUrl();
        HttpUtil.builder().setRequestMode(1).build(this).doGetAsync(HttpInfo.builder().setUrl(musicListUrl).build(), new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo response) {
                String json = response.getResponseText();
                // Gson parses the array into a raw List of maps, which are appended after the
                // no-music entry; a null parse adds nothing.
                List temp = new Gson().fromJson(json, List.class);
                if (temp != null) {
                    musicList.addAll(temp);
                }
                initViews();
            }

            @Override
            public void onFailure(HttpInfo response) {
                // On failure the list shows only the no-music row.
                initViews();
            }
        });
    }

    private void initViews() {
        context = this;
        // Created here instead of onCreate, which is why onPause, onDestroy and the back key all
        // check for null.
        player = new AsyncPlayer("hyg");
        TextView title = findViewById(R.id.mainTitleId);
        title.setText("选择音乐");
        findViewById(R.id.backHistoryId).setVisibility(View.GONE);
        findViewById(R.id.rightImageId).setVisibility(View.GONE);
        listView = findViewById(R.id.musicListViewId);
        adapter = new MusicAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
    }

    class MusicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The null check never fires, because the field is set at declaration; an empty fetch
            // still gives a count of 1.
            return musicList == null ? 0 : musicList.size();
        }

        @Override
        public Object getItem(int position) {
            return musicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the play/pause icon and go button are set again from
            // selectedPosition on every bind.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.music_item_view_pager, parent, false);
            }

            TextView textView = view.findViewById(R.id.music_textview_id);
            final String musicName = (String) musicList.get(position).get("musicName");
            textView.setText(musicName);
            final ImageView musicButton = view.findViewById(R.id.music_button_id);
            final Button goButton = view.findViewById(R.id.goButtonId);
            if (selectedPosition != position) {
                musicButton.setImageDrawable(getResources().getDrawable(R.drawable.music_play));
                goButton.setVisibility(View.GONE);
            }else {
                musicButton.setImageDrawable(getResources().getDrawable(R.drawable.music_pause));
                goButton.setVisibility(View.VISIBLE);
            }
            musicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any preview is stopped first. Position 0 is the no-music row, so it only
                    // stops playback; other rows play their URL looping on the music stream.
                    player.stop();
                    if (position > 0) {
                        String musicUrl = (String) musicList.get(position).get("musicUrl");
                        player.play(context, Uri.parse(musicUrl), true, AudioManager.STREAM_MUSIC);
                    }
                    // Resets every visible row, then marks this one. Rows off screen pick up the
                    // right state from selectedPosition when they are bound.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View childView = listView.getChildAt(i);
                        if (childView != null) {
                            ImageView imageView = childView.findViewById(R.id.music_button_id);
                            Button button = childView.findViewById(R.id.goButtonId);
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.music_play));
                            button.setVisibility(View.GONE);
                        }
                    }
                    musicButton.setImageDrawable(getResources().getDrawable(R.drawable.music_pause));
                    goButton.setVisibility(View.VISIBLE);
                    selectedPosition = position;
                }
            });
            // Tapping the name works the same as tapping the play icon.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.stop();
                    if (position > 0) {
                        String musicUrl = (String) musicList.get(position).get("musicUrl");
                        player.play(context, Uri.parse(musicUrl), true, AudioManager.STREAM_MUSIC);
                    }
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View childView = listView.getChildAt(i);
                        if (childView != null) {
                            ImageView imageView = childView.findViewById(R.id.music_button_id);
                            Button button = childView.findViewById(R.id.goButtonId);
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.music_play));
                            button.setVisibility(View.GONE);
                        }
                    }
                    musicButton.setImageDrawable(getResources().getDrawable(R.drawable.music_pause));
                    goButton.setVisibility(View.VISIBLE);
                    selectedPosition = position;
                }
            });

            // Captured for each row so the go button returns this row's URL with its name.
            final String musicUrl = (String) musicList.get(position).get("musicUrl");
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.stop();
                    // The chosen name and URL are added to the launching intent, which still
                    // carries shortVideoPath for the caller.
                    Intent intent = getIntent();
                    intent.putExtra("musicName", musicName);
                    intent.putExtra("musicUrl", musicUrl);
                    setResult(9555, intent);
                    finish();
                }
            });
            return view;
        }
    }
}
