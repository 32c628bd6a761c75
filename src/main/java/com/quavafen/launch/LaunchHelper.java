/*
 * Runs a launch JSON text in one of two ways. The main-tab launch hands the whole text to
 * MainActivity inside a ServiceItemInfo extra. Any other launch opens a url in the browser through
 * AppUtils, which also counts the launch name as an event. Empty or invalid text, or a null
 * context, does nothing.
 */
package com.quavafen.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gardetor.blackcard.MainActivity;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a launch JSON text: {"launch": name, "launchParams": {...}}.
 */
public class LaunchHelper {
    /**
     * Extra key under which MainActivity receives the ServiceItemInfo.
     */
    public static final String EXTRA_SERVICE_ITEM = "extra_service_item";
    private static final String LAUNCH_MAIN_TAB = "launch_main_tab";

    /**
     * "launch_main_tab" brings MainActivity forward with the params as a ServiceItemInfo; any
     * other launch opens its url (launchParams.url, else a top-level "url"). Text that is not a
     * JSON object does nothing.
     */
    public static void launch(Context context, String params) {
        if (context == null || TextUtils.isEmpty(params)) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            return;
        }
        String launch = json.optString("launch");
        if (LAUNCH_MAIN_TAB.equals(launch)) {
            ServiceItemInfo item = new ServiceItemInfo();
            // The item carries the original text unchanged, so the receiver can read launchParams
            // itself; the other fields stay null.
            item.setValue(params);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(EXTRA_SERVICE_ITEM, item);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, clearing the activities
            // above it, and delivers the intent to its onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        JSONObject launchParams = json.optJSONObject("launchParams");
        // Example: {"launch":"x","launchParams":{"url":"u"}} opens u and counts event x. Without
        // launchParams.url, the top-level url is tried instead.
        String url = launchParams != null ? launchParams.optString("url") : "";
        if (TextUtils.isEmpty(url)) {
            url = json.optString("url");
        }
        if (!TextUtils.isEmpty(url)) {
            // A missing launch key gives an empty string, not null, so an event with an empty name
            // is still counted.
            AppUtils.openUrl(context, url, launch);
        }
    }
}
