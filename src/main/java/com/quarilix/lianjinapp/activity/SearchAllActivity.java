package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.b.a.e;
import com.c.a_2;
import com.c.b.c;
import com.c.c_2;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.adapter.SearchAllAdapter;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.widget.OnItemClickListener;

import java.util.List;
import java.util.Map;

/**
 * Shows the results for one group. Callers pass the "type" and "title" extras through start. The
 * title is used both as the heading and as a request field.
 */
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

    /**
     * A missing extra gives null for both the heading and the request field.
     */
    private void loadData() {

        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");

        TextView titleView = (TextView) findViewById(R.id.search_all_title_id);
        titleView.setText(title);

        String url = ApiUrls.getVideoQueryBySingleGroupUrl();

        c_2.c().f(1).a(this).a(a_2.a().a(url).a("title", title).a("type", type).a(), new c() {
            @Override
            public void a(a_2 response) {
                String data = response.d();
                e gson = new e();
                // Each successful reply replaces resultList before the list is built. On failure
                // only a toast appears, and setupList never runs.
                resultList = gson.a(data, List.class);
                setupList();
            }

            @Override
            public void b(a_2 response) {

                ToastUtils.showToast(SearchAllActivity.this, "网络异常,请稍后再试");
            }
        });
    }

    private void setupList() {
        recyclerView = (RecyclerView) findViewById(R.id.search_all_recy_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // The whole result list is passed on along with the tapped row's id. Concatenation
                // turns a missing "videoId" into the text "null".
                ScrollShortVideoActivity.launch(context, resultList, "" + resultList.get(position).get("videoId"));
            }
        };

        adapter = new SearchAllAdapter(context, resultList,listener);
        recyclerView.setAdapter(adapter);

    }


    public static void start(Context context, String type, String title) {

        Intent intent = new Intent(context, SearchAllActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public void toBack(View view) {
        finish();
    }
}
