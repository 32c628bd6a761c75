/*
 * Opens the card application page under the backend base URL in whatever app handles a VIEW
 * intent.
 */
package com.gardetor.blackcard.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.common.log.LogUtils;
import com.quavafen.base.net.NetSetting;

/**
 * Opens the backend's card application page.
 */
public class CardPageHelper {

    private CardPageHelper() {
    }

    public static void open(Context context, boolean newTask) {
        String url = NetSetting.getBaseUrl() + "frontend_blackcard_service/common?appid=3&funid=23&isapp=1";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Callers outside an activity pass true, since starting an activity from another context
        // needs a new task.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the failure is only logged.
            LogUtils.printException(e);
        }
    }
}
