/*
 * Shows a four-page first-run guide in a BGABanner and, from toEnter, records in preferences that
 * the guide was seen before moving on to the short-video screen.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends HygBaseActivity {

    Context context;

    BGABanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        this.context = this;
        this.banner = findViewById(R.id.banner_guide_content_id);
        // The four pages are inflated without a parent and handed to the banner as a list in
        // display order.
        List<View> viewList = new ArrayList<>();
        View viewOne = View.inflate(context, R.layout.fragment_lun_bo_first, null);
        View viewTwo = View.inflate(context, R.layout.fragment_lun_bo_second, null);
        View viewThree = View.inflate(context, R.layout.fragment_lun_bo_third, null);
        View viewFour = View.inflate(context, R.layout.fragment_lun_bo_four, null);
        viewList.add(viewOne);
        viewList.add(viewTwo);
        viewList.add(viewThree);
        viewList.add(viewFour);
        banner.setData(viewList);
    }

    /**
     * Stores the current version code under "apk_version" and sets "first_open" to false, then
     * starts ShortVideoActivity and finishes so back does not return to the guide.
     */
    public void toEnter(View view) {
        SpUtils.put(this,"apk_version", VersionUtils.getVersionCode(this));
        SpUtils.put(context,"first_open", false);
        Intent intent = new Intent(this,ShortVideoActivity.class);
        startActivity(intent);
        this.finish();
    }
}
