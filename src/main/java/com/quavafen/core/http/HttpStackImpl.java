/*
 * A Volley HTTP stack that behaves exactly like HurlStack, sending requests through
 * HttpURLConnection.
 */
package com.quavafen.core.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The app's HTTP stack for Volley (HttpURLConnection based).
 */
public class HttpStackImpl extends HurlStack {

    public HttpStackImpl() {
        super();
    }
}
