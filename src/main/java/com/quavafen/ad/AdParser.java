/*
 * Turns the ad-list JSON into AdList and AdItem objects using opt reads, so missing fields become
 * 0, an empty string or null rather than throwing. parseAdList walks the adlist array and hands
 * each element to parseAdItem. Date and city fields need extra parsing, and their failures are
 * printed without aborting the item.
 */
package com.quavafen.ad;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与广告相关的网络请求解析工具类
 * 
 */
public class AdParser {

    /**
     * 解析出后台返回的广告列表数据
     */
    public static AdList parseAdList(JSONObject json) {
        if (json == null) {
            return null;
        }

        AdList adList = new AdList();
        List<AdItem> items;

        // Stays 0 when time_stamp is missing.
        adList.setTimeStamp(json.optLong("time_stamp"));

        JSONArray adArray = json.optJSONArray("adlist");
        if (adArray != null) {
            items = new ArrayList<AdItem>();
            for (int i = 0; i < adArray.length(); i++) {
                JSONObject adJson = adArray.optJSONObject(i);
                // A non-object element gives a null item, which is still added;
                // LoanAdManager.isAdValid rejects null items.
                AdItem item = parseAdItem(adJson);
                items.add(item);
            }
            adList.setAds(items);
        }

        return adList;
    }

    /**
     * 解析出后台返回的单条广告数据
     */
    public static AdItem parseAdItem(JSONObject json) {
        if (json == null) {
            return null;
        }

        AdItem item = new AdItem();
        item.setId(json.optLong("id"));
        item.setChannel(json.optInt("channel"));
        item.setImgUrl(json.optString("imgurl"));
        item.setMaxVersionCode(json.optInt("max_version_code"));
        item.setMinVersionCode(json.optInt("min_version_code"));
        item.setLaunchParams(json.optString("launch_params"));
        item.setPersistTime(json.optInt("persist_time"));
        // 设置开始时间、结束时间
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = json.optString("start_time");
        String endTime = json.optString("end_time");
        // Both parses share one try, so a bad start_time also skips end_time, leaving both unset.
        try {
            if (!TextUtils.isEmpty(startTime)) {
                item.setStartTime(format.parse(startTime));
            }
            if (!TextUtils.isEmpty(endTime)) {
                item.setEndTime(format.parse(endTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 解析城市ID
        String cityids = json.optString("cityids");
        JSONArray cityArray;
        try {
            // cityids holds JSON array text inside a string. A missing field gives an empty
            // string, which throws, so cityIds stays null. Each element goes through
            // String.valueOf, so numeric codes become their decimal text.
            cityArray = new JSONArray(cityids);
            ArrayList<String> cities = new ArrayList<String>();
            for (int j = 0; j < cityArray.length(); j++) {
                String cityId = String.valueOf(cityArray.get(j));
                cities.add(cityId);
            }
            item.setCityIds(cities);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }
}
