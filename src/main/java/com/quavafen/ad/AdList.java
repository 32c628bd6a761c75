/*
 * Parsed ad-list reply; ads stays null when the JSON has no adlist array, and it may hold null
 * entries for non-object elements.
 */
package com.quavafen.ad;

import java.util.List;

/**
 * 网络请求需要解析的列表广告
 * 
 */
public class AdList {
    /** 广告列表 */
    private List<AdItem> ads;
    /** 时间戳 */
    private long timeStamp;

    public List<AdItem> getAds() {
        return ads;
    }

    public void setAds(List<AdItem> ads) {
        this.ads = ads;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
