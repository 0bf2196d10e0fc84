/*
 * Opens the system chooser to share plain text, and can raise a share counter shown in a TextView
 * right after the chooser starts.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/**
 * 调用系统分享
 */
public class ShareUtils {
    public static void share(Context context, String title, String content, String icon, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Content and link travel in one text extra, joined by a space; title is both the subject
        // and the chooser title.
        intent.putExtra(Intent.EXTRA_TEXT, content + " " + link);
        context.startActivity(Intent.createChooser(intent, title));
    }

    // 分享并把分享数加一, 含 "W" 的缩写数字不变
    public static void shareAndCount(Context context, String title, String content, String icon, String link, TextView countView) {
        share(context, title, content, icon, link);
        String count = countView.getText().toString();
        // A count such as "1.2W" is left as is. Any other text must parse as an int, so "12"
        // becomes "13" and non-numeric text throws NumberFormatException.
        if (!count.contains("W")) {
            countView.setText("" + (Integer.parseInt(count) + 1));
        }
    }
}
