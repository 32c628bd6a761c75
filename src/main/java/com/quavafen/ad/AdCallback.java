/*
 * Receives the result of one ad request: either the chosen ad item or an error text.
 */
package com.quavafen.ad;

/**
 * 请求列表广告回调
 * 
 */
public interface AdCallback {
    public void onAdLoaded(AdItem item);

    public void onAdFailed(String error);
}
