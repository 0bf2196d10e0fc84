/*
 * Shows a vertical list of results fetched by one POST with no parameters, with a loading
 * indicator visible while the request runs. onCreate inflates the layout and calls loadData. The
 * success callback refills the shared searchResults list, then setupList hands that same list to a
 * new SearchAdapter. A failed request only hides the indicator, so the list stays empty.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.HttpCallback;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.SearchAdapter;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends HygBaseActivity {

    private Context context;
    private View rootView;
    AVLoadingIndicatorView loadingIndicator;
    private List<Map<String, Object>> searchResults;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        rootView = View.inflate(this, R.layout.activity_search, null);
        setContentView(rootView);
        loadingIndicator = rootView.findViewById(R.id.channelLoadingId);
        // Raised above its siblings so the spinner draws over the list area instead of behind it.
        loadingIndicator.bringToFront();
        loadData();

    }

    private void loadData() {

        loadingIndicator.smoothToShow();

        String url = ApiUrls.getShortVideoListByProductAndStoreUrl();
        HttpUtil.builder().setRequestMode(1).build(this).doPostAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo response) {
                // Created lazily and then cleared rather than replaced, so one list instance is
                // kept across successful loads.
                if (searchResults == null) {
                    searchResults = new ArrayList<>();
                }
                searchResults.clear();
                String json = response.getResponseText();
                Gson gson = new Gson();
                // With the raw List.class type, Gson builds each element as a map and turns JSON
                // numbers into Double values.
                List<Map<String, Object>> result = gson.fromJson(json, List.class);
                searchResults.addAll(result);
                setupList();

                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(HttpInfo response) {
                loadingIndicator.smoothToHide();
            }
        });


    }

    public void toBack(View view) {
        finish();
    }

    /**
     * Builds a fresh layout manager and adapter on every call, each wired to searchResults, so it
     * must run after that list has been filled.
     */
    private void setupList() {

        recyclerView = findViewById(R.id.search_recy_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchAdapter(context, this, searchResults);
        recyclerView.setAdapter(adapter);

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }
}
