/*
 * Lets page script save a merchant name into shared preferences under the key merchant_name
 * through SpUtils.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class MerchantNameInterface {
    Context context;

    public MerchantNameInterface(Context context){
       this.context = context;
    }
    @JavascriptInterface
    public void toPlatformUrl(String merchantName) {
        SpUtils.putString(context,"merchant_name",merchantName);
    }
}
