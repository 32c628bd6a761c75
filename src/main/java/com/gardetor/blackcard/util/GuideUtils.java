/*
 * Keeps the guide-shown state as the inverse of the first-launch flag in BadgeStore and announces
 * each write with a local broadcast.
 */
package com.gardetor.blackcard.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class GuideUtils {
    /** Local broadcast sent whenever the guide flag is written. */
    public static final String ACTION_GUIDE_CHANGED = "com.gardetor.blackcard.action.GUIDE_CHANGED";

    /**
     * The guide counts as shown once the first-launch flag has been cleared.
     */
    public static boolean isGuideShown(Context context) {
        return !BadgeStore.isFirstLaunch(context);
    }

    public static void setGuideShown(Context context, boolean shown) {
        BadgeStore.setFirstLaunch(context, !shown);
        // Sent even when the value did not change, so listeners must re-read the flag rather than
        // assume it flipped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_GUIDE_CHANGED));
    }
}
