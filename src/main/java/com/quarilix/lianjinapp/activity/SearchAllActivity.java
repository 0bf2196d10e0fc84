/*
 * Opens a titled list of videos for one group. start puts "type" and "title" into the intent, and
 * loadData reads them back, shows the title and sends both as POST parameters. On success the
 * parsed array replaces resultList, and setupList binds it to a SearchAllAdapter whose click
 * listener opens ScrollShortVideoActivity with that list. A failure only shows a toast and leaves
 * the list unset.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.SearchAllAdapter;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

public class SearchAllActivity extends HygBaseActivity {

    private Context context;
    private View rootView;
    private String type;
    private String title;
    private List<Map<String, Object>> resultList;
    private RecyclerView recyclerView;
    private SearchAllAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        rootView = View.inflate(this, R.layout.activity_search_all, null);
        setContentView(rootView);

        loadData();
    }

    private void loadData() {

        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");

        TextView titleView = findViewById(R.id.search_all_title_id);
        titleView.setText(title);

        String url = ApiUrls.getVideoQueryBySingleGroupUrl();

        HttpUtil.builder().setRequestMode(1).build(this).doPostAsync(HttpInfo.builder().setUrl(url).addParam("title", title).addParam("type", type).build(), new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo response) {
                String data = response.getResponseText();
                Gson gson = new Gson();
                // Gson with the raw List.class type yields a list of maps whose JSON numbers come
                // back as Double values.
                resultList = gson.fromJson(data, List.class);
                setupList();
            }

            @Override
            public void onFailure(HttpInfo response) {

                ToastUtils.showToast(SearchAllActivity.this, "网络异常,请稍后再试");
            }
        });
    }

    private void setupList() {
        recyclerView = findViewById(R.id.search_all_recy_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Reads resultList at tap time, so position indexes the same list the adapter was given.
        // The item's "videoId" becomes a string through concatenation with "", so a numeric value
        // decoded as a Double such as 12.0 would be passed as "12.0".
        final OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                ScrollShortVideoActivity.launch(context, resultList, "" + resultList.get(position).get("videoId"));
            }
        };

        adapter = new SearchAllAdapter(context, resultList,listener);
        recyclerView.setAdapter(adapter);

    }


    /**
     * Entry point for callers; the extra keys written here must match the ones loadData reads.
     */
    public static void start(Context context, String type, String title) {

        Intent intent = new Intent(context, SearchAllActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Takes a View so it fits the onClick handler signature; it only finishes the activity.
     */
    public void toBack(View view) {
        finish();
    }
}
