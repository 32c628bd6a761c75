/*
 * Keeps the references a page-facing bridge object needs. The constructor takes the activity, and
 * the web view and container are filled in later by their own setters. All three are cleared
 * together, and nothing here reads them back.
 */
package com.quavafen.webview.appinterface;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object a hosted page reaches as "Platform"; it holds the activity, web view and container
 * until destory() drops them.
 */
public class WebAppInterface {
    private Activity activity;
    private WebView webView;
    private Object container;

    public WebAppInterface(Activity activity) {
        this.activity = activity;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * The fragment (or other owner) that hosts the web view.
     */
    public void setContainer(Object container) {
        this.container = container;
    }

    /**
     * After this call all three fields are null. A later call to a setter is what would make one
     * of them usable again.
     */
    public void destory() {
        activity = null;
        webView = null;
        container = null;
    }
}
