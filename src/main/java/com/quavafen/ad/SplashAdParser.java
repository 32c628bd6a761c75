/*
 * Reads the first element of the list array. If list is missing, empty or not an object, the
 * JSONException is printed and an empty SplashAd is returned; null input returns null. Missing
 * fields in the first entry become empty strings.
 */
package com.quavafen.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SplashAd工具类
 * 
 */
public class SplashAdParser {
    /**
     * 解析出JSON中的SplashAd数据
     */
    public static SplashAd parseSplashAd(JSONObject json) {
        if (json == null) {
            return null;
        }

        SplashAd ad = new SplashAd();
        try {
            JSONArray adArray = json.getJSONArray("list");
            JSONObject adJson = adArray.getJSONObject(0);

            ad.setImgUrl(adJson.optString("imgurl"));
            ad.setLaunchParams(adJson.optString("launch_params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ad;
    }
}
