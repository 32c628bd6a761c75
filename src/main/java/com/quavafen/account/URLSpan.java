/*
 * Clickable span that opens its URL through AppUtils.openUrl, passing the event name given at
 * construction; the Parcel constructor leaves eventName null.
 */
package com.quavafen.account;

import android.os.Parcel;
import android.view.View;

import com.quavafen.util.AppUtils;

public class URLSpan extends android.text.style.URLSpan {
    private String eventName;

    public URLSpan(String url, String eventName) {
        super(url);
        this.eventName = eventName;
    }

    public URLSpan(Parcel in) {
        super(in);
    }

    @Override
    public void onClick(View widget) {
        AppUtils.openUrl(widget.getContext(), getURL(), eventName);
    }
}
