/*
 * Holds the image URL and launch params that SplashAdParser reads from the first entry of a list
 * array.
 */
package com.quavafen.ad;

/**
 * 闪屏广告model
 * 
 */
public class SplashAd {
    /** 图片地址 */
    private String imgUrl;
    /** 点击跳转参数 */
    private String launchParams;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLaunchParams() {
        return launchParams;
    }

    public void setLaunchParams(String launchParams) {
        this.launchParams = launchParams;
    }

}
