/*
 * A static shortcut that logs an event of type "event" on page "default" through
 * StatisticsManager, without a tag; the context is not used.
 */
package com.quavafen.statistics;

import android.content.Context;

public class StatisticsUtils {

    /**
     * Logs an event on the default page.
     */
    public static void onEvent(Context context, String event, int value) {
        StatisticsManager.getInstance().doStatistics(null, "default", "event", event, value);
    }
}
