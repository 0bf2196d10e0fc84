/*
 * Wraps the runtime permission flow. checkPermissions tells whether every permission is granted.
 * requestPermissions starts the system prompt, whose answer arrives in the activity's
 * onRequestPermissionsResult with the same request code. showPermissionDialog sends the user to
 * the app's system settings page once asking again is no use.
 */
package com.quarilix.lianjinapp.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    // 是否已具有全部权限
    public static boolean checkPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    // 权限被拒绝时提示去设置里开启
    public static void showPermissionDialog(final Activity activity, final Context context) {
        // The negative button has a null listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("请在设置中开启相关权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI of the context's own package opens that app's details
                        // page; the activity is what starts it.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
