/*
 * Reads the lj_mobile value from the cookies that AgentWeb holds for the login URL, returning an
 * empty string when there is no cookie or no match.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.text.TextUtils;

import com.just.agentweb.AgentWebConfig;

public class CookieUtils {
    public static  String getMobileFromCookie(Context context){
        String mobile = "";
        String cookieStr = AgentWebConfig.getCookiesByUrl(ApiUrls.getLoginAjaxUrl());
        if (TextUtils.isEmpty(cookieStr)) {
            return mobile;
        }
        // For "a=1; lj_mobile=138 " the second piece is " lj_mobile=138 "; its name is trimmed and
        // matches, and the value "138 " is trimmed on return.
        String[] cookies = cookieStr.split(";");

        /** get a name and value from the cookies */
        for (int i = 0; i < cookies.length; i++) {
            String[] tempValue = cookies[i].split("=");
            String name = tempValue[0];
            if (name != null && "lj_mobile".equals(name.trim()) ) {
                // an empty cookie value leaves no second part after split
                mobile = tempValue.length > 1 ? tempValue[1] : "";
                break;
            }
        }
        return mobile.trim();
    }
}
