/*
 * Resolves the backend base URL. A non-empty system property wins; otherwise the test or
 * production string resource is used, as DebugConfig chooses. A trailing slash is added when it is
 * missing.
 */
package com.quavafen.base.net;

import android.content.Context;

import com.gardetor.blackcard.R;
import com.quavafen.debug.DebugConfig;

/**
 * Where the backend lives.
 */
public class NetSetting {

    /** Overrides the resource URL, e.g. to point the app at a local server. */
    public static final String BASE_URL_PROPERTY = "blackcard.base_url";

    /**
     * The backend base URL, always ending with "/".
     */
    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (url == null || url.length() == 0) {
            // Without the property this needs BaseNetController.init to have run, since the
            // context comes from there.
            Context context = BaseNetController.getAppContext();
            url = context.getString(DebugConfig.isTestServer() ? R.string.test_base_url : R.string.base_url);
        }
        // Example: "X" becomes "X/" and "X/" stays as it is, so callers can append a path
        // directly.
        return url.endsWith("/") ? url : url + "/";
    }
}
