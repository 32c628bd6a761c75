/*
 * Static helpers for package and browser actions; openUrl couples opening a link with a usage
 * event sent through StatisticsUtils.
 */
package com.quavafen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quavafen.statistics.StatisticsUtils;

public class AppUtils {

    /**
     * The installed version code of a package, 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details; only the versionCode field is read.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Opens a URL in the browser, counting the event first when one is given.
     */
    public static void openUrl(Context context, String url, String eventName) {
        if (eventName != null) {
            // The event is queued before the browser starts, so it is counted even when
            // startActivity then throws.
            StatisticsUtils.onEvent(context, eventName, -1);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
