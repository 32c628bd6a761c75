/*
 * Static helpers around one private SharedPreferences file that holds a first-launch flag and a
 * badge counter.
 */
package com.gardetor.blackcard.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BadgeStore {
    private static final String PREFS_NAME = "banana_badge";
    private static final String KEY_BADGE_COUNT = "key_badge_count";
    private static final String KEY_IS_FIRST = "config_is_first";

    /**
     * 设置是否是首次进入
     * @param mContext 上下文
     * @param isFirst 是否是首次进入
     */
    public static void setFirstLaunch(Context mContext, boolean isFirst) {
        // commit writes synchronously, so the flag is on disk when this returns; the badge counter
        // below uses the asynchronous apply instead.
        mContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_IS_FIRST, isFirst)
                .commit();
    }

    public static boolean isFirstLaunch(Context mContext) {
        // Defaults to true, so it reports a first launch until setFirstLaunch stores false.
        return mContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_FIRST, true);
    }

    /**
     * 更新角标计数
     * @param context 上下文
     * @param needReset true(重置为0) || false(计数+1)
     */
    public static void updateBadgeCount(Context context, boolean needReset) {
        // The increment reads the stored count first. For example, 4 becomes 5, a missing key
        // counts from 0 to 1, and needReset stores 0 whatever was there.
        int count = needReset ? 0 : getBadgeCount(context) + 1 ;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_BADGE_COUNT, count).apply();
    }

    public static int getBadgeCount(Context context) {
        // A missing key reads as 0.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_BADGE_COUNT, 0);
    }
}
