/*
 * Two static helpers bracket a WebView's use: one switches on its page features in its settings,
 * and the other takes the view out of the view tree and destroys it. Neither keeps state of its
 * own, so the order of calls is up to the caller.
 */
package com.quavafen.webview.appinterface;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewInterfaceUtils {

    /**
     * Turns on what a hosted page needs: scripts, DOM storage, the database and a page-wide
     * viewport. File access stays off.
     */
    public static void setFullFunctionForWebView(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        // Mixed-content mode exists only from API 21, so on older devices this call is skipped and
        // the platform's default handling stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Detaches the view from its parent first, so no layout touches it after destroy().
     */
    public static void destroyWebView(WebView webView) {
        // A null view is ignored, so callers may pass a field that was never set or has already
        // been cleared.
        if (webView == null) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        // Loading is stopped and child views are removed before destroy(), so the view is idle and
        // empty when it is released.
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
