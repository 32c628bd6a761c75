/*
 * Holds one ad entry built by AdParser; LoanAdManager checks its version range, city list, channel
 * and time window to decide whether it may be shown.
 */
package com.quavafen.ad;

import java.util.ArrayList;
import java.util.Date;

/**
 * 网络请求需要解析的广告item
 * 
 */
public class AdItem {
    /**
     * An ad with this channel passes the channel check for any app channel; any other value must
     * equal AppConfig.CHANNEL.
     */
    public static final int ANY_CHANNEL = 9999;
    /** 广告ID */
    private long id;
    /** 开始时间 */
    private Date startTime;
    /** 结束时间 */
    private Date endTime;
    /** 图片链接 */
    private String imgUrl;
    /** 持续时间 */
    private int persistTime;
    /** 跳转参数 */
    private String launchParams;
    /** 最低版本 */
    private int minVersionCode;
    /** 最高版本 */
    private int maxVersionCode;
    /** 供应渠道 */
    private int channel;
    /** 城市 */
    private ArrayList<String> cityIds;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Start and end times are null when the JSON omits them, and LoanAdManager treats a null bound
     * as open.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getPersistTime() {
        return persistTime;
    }

    public void setPersistTime(int persistTime) {
        this.persistTime = persistTime;
    }

    public String getLaunchParams() {
        return launchParams;
    }

    public void setLaunchParams(String launchParams) {
        this.launchParams = launchParams;
    }

    /**
     * When both version codes are 0 the ad fits every version. A max above 0 gives an inclusive
     * range, and a min above 0 with max 0 means that version and up.
     */
    public int getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public int getMaxVersionCode() {
        return maxVersionCode;
    }

    public void setMaxVersionCode(int maxVersionCode) {
        this.maxVersionCode = maxVersionCode;
    }

    /**
     * Null when cityids is missing or is not JSON array text. Null or empty means every city, and
     * a code ending in 0000 matches its whole province.
     */
    public ArrayList<String> getCityIds() {
        return cityIds;
    }

    public void setCityIds(ArrayList<String> cityIds) {
        this.cityIds = cityIds;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

}
