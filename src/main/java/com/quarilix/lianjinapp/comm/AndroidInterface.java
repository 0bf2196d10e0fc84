/*
 * Bridges JavaScript in a WebView to native screens. Page script can call each method marked
 * @JavascriptInterface to open the merchant screen, play one short video, or pick an image from
 * the gallery.
 */
package com.quarilix.lianjinapp.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.SingleShortVideoActivity;

public class AndroidInterface {
    private Context context;
    private Activity activity;
    /**
     * The Context is used to start screens. The Activity is kept because startActivityForResult
     * exists only on Activity.
     */
    public AndroidInterface(Context context, Activity activity) {
        this.context=context;
        this.activity=activity;
    }
    /**
     * WebView calls these methods on its own background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void toAndroidMerchant(String merchantId){
        MerchantActivity.startWithProduct(context,merchantId);
    }
    @JavascriptInterface
    public void editHeadImage(){
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image comes back in this activity's onActivityResult, which must check for
        // request code 5001.
        activity.startActivityForResult(intent, 5001);
    }
    @JavascriptInterface
    public void toRedirectUrl(String url){
        MerchantActivity.startWithRedirect(context,"1",url);
    }
    @JavascriptInterface
    public void toCurrentUrl(String url){
        // This opens the same screen as toRedirectUrl and differs only in passing "2" instead of
        // "1".
        MerchantActivity.startWithRedirect(context,"2",url);
    }
    @JavascriptInterface
    public void toPlay(String videoId){
        SingleShortVideoActivity.start(context,videoId);
    }
    @JavascriptInterface
    public void toEdit(String id,String title){
        MerchantActivity.startWithRedirectParams(context,"2",id,title);
    }
}
