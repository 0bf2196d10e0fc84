package com.quarilix.lianjinapp.activity;

import android.app.Activity;

/**
 * 所有页面的基类
 */
public class HygBaseActivity extends Activity {
}
