/*
 * Holds the titles of the home page's three bottom menu tabs as constants.
 */
package com.quarilix.lianjinapp.comm;

/**
 * 首页底部菜单对应的标题
 */
public class TabNames {
    public static final String mallTab = "商城";
    public static final String financeTab = "金融";
    public static final String mineTab = "我的";
}
