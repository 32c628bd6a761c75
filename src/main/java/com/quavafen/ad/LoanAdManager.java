/*
 * Singleton network controller that fetches the loan-page ad list and hands the first ad passing
 * every check to an AdCallback. requestAd posts the base params to getUrl(7) and parses the reply
 * with AdParser. selectAd then reads the app's version code through the inherited context and
 * tests each item with isAdValid. An ad qualifies only when its version, city, channel and time
 * checks all pass.
 */
package com.quavafen.ad;

import android.os.Looper;

import com.common.log.LogUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;
import com.quavafen.config.AppConfig;
import com.quavafen.location.city.CityInfo;
import com.quavafen.location.manager.CityLocationManager;
import com.quavafen.util.AppUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * 借款页广告管理类
 * 
 */
public class LoanAdManager extends BaseNetController {

    private static LoanAdManager instance;

    private LoanAdManager() {
        super();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized LoanAdManager getInstance() {
        if (instance == null) {
            instance = new LoanAdManager();
        }
        return instance;
    }

    @Override
    protected String getServiceName() {
        return "loan_utils";
    }

    /**
     * 请求加载列表广告
     */
    public void requestAd(final AdCallback callback) {
        JSONObject requestBody = getBaseParams();

        NetJsonRequest request = new NetJsonRequest(getUrl(7),
                wrapParams(requestBody),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.printMessage(response.toString());
                        AdList list = AdParser.parseAdList(response);
                        // Yields null when no context is set, when adlist is absent, or when no
                        // item passes.
                        AdItem item = selectAd(list);

                        if (callback != null) {
                            if (item != null) {
                                callback.onAdLoaded(item);
                            } else {
                                callback.onAdFailed("parse acme ad error");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.printException(error);
                        if (callback != null) {
                            callback.onAdFailed(error.toString());
                        }
                    }
                }

        );

        // The first attempt times out after 2000 ms. With one retry and a multiplier of 1.0, the
        // retry timeout grows by 2000 * 1.0 to 4000 ms before the error listener runs.
        DefaultRetryPolicy pocily = new DefaultRetryPolicy(2000, 1, 1.0f);
        request.setRetryPolicy(pocily);
        requestQueue.add(request);
    }

    /**
     * 选出列表中第一个有效的广告
     */
    private AdItem selectAd(AdList list) {
        // Returns the first qualifying ad in list order, so the server's order decides priority.
        if (context != null) {
            int versionCode = AppUtils
                    .getVersionCode(context, context.getPackageName());

            if (list.getAds() != null) {
                for (AdItem item : list.getAds()) {
                    if (isAdValid(versionCode, item)) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    private boolean isAdValid(int versionCode, AdItem ad) {
        boolean visibleVersion = false;
        boolean visibleCity = false;
        boolean visibleTime = false;
        boolean cannelUse = false;

        if (ad == null) {
            return false;
        }

        // 校验版本号
        if (ad.getMaxVersionCode() == 0 && ad.getMinVersionCode() == 0) {
            // 最高版本和最低版本都是零的时候，代表对所有版本都有效
            visibleVersion = true;
        } else if (ad.getMaxVersionCode() > 0) {
            if (versionCode <= ad.getMaxVersionCode()
                    && versionCode >= ad.getMinVersionCode()) {
                visibleVersion = true;
            }
        } else if (ad.getMinVersionCode() > 0) {
            if (versionCode >= ad.getMinVersionCode()) {
                visibleVersion = true;
            }
        }

        // 校验城市
        CityInfo info = null;

        // 仅在主线程或定位管理器已创建时读取当前城市
        if (Looper.myLooper() == Looper.getMainLooper()
                || CityLocationManager.getInstanceIfCreated() != null) {
            // When the city cannot be read, info stays null and the city check passes.
            info = CityLocationManager.getInstance(context).getCurrentCity();
        }
        if (info != null && !"未知".equals(info.cityName)) {
            String localCityId = info.cityCode;
            if (ad.getCityIds() == null || ad.getCityIds().isEmpty()) {
                visibleCity = true;
            } else {
                for (String cityId : ad.getCityIds()) {
                    String cityCode = cityId;
                    // A code ending in 0000 is compared by its first two digits. For example,
                    // 440000 matches a local code of 440300, while any other code must match
                    // exactly.
                    if (cityCode.endsWith("0000")) {
                        String provinceCode = cityCode.substring(0, 2);
                        if (localCityId.startsWith(provinceCode)) {
                            visibleCity = true;
                            break;
                        }
                    } else if (localCityId.equals(cityCode)) {
                        visibleCity = true;
                        break;
                    }
                }
            }
        } else {
            // 如果没有获取到，放行
            visibleCity = true;
        }

        // 校验渠道
        if (ad.getChannel() == AdItem.ANY_CHANNEL
                || ad.getChannel() == AppConfig.CHANNEL) {
            cannelUse = true;
        }

        // 校验开始时间和结束时间，后台不填时间时，客户端不限时间使用。当只填开始时间，或者只填结束时间，则以单边界限有效
        long now = new Date().getTime();
        if (ad.getStartTime() == null && ad.getEndTime() == null) {
            visibleTime = true;
        } else if (ad.getStartTime() != null && ad.getEndTime() != null) {
            if (now >= ad.getStartTime().getTime()
                    && now <= ad.getEndTime().getTime()) {
                visibleTime = true;
            }
        } else if (ad.getStartTime() != null && ad.getEndTime() == null) {
            if (now >= ad.getStartTime().getTime()) {
                visibleTime = true;
            }
        } else if (ad.getStartTime() == null && ad.getEndTime() != null) {
            if (now <= ad.getEndTime().getTime()) {
                visibleTime = true;
            }
        }
        return visibleVersion && visibleCity && cannelUse && visibleTime;
    }
}
