/*
 * Shared base of the backend clients: a static application context set once by init, the default
 * Volley queue taken from it in each constructor, and helpers that build the request URL and body.
 * Subclasses fill a body from getBaseParams, turn it into text with wrapParams and post it to
 * getUrl, whose prefix comes from NetSetting's base URL plus the subclass's service name. release
 * cancels their pending requests by that same prefix. init must run before any subclass is
 * constructed, because the context is copied at construction.
 */
package com.quavafen.base.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quavafen.account.controller.AccountController;
import com.quavafen.account.bean.UserInfo;
import com.quavafen.cache.VolleyQueues;
import com.quavafen.config.AppConfig;
import com.quavafen.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every client of one backend service: builds the service URL and the common body params.
 */
public abstract class BaseNetController {

    /**
     * Set once by init and shared by every controller and by the static helpers that call
     * getAppContext.
     */
    private static Context appContext;

    protected Context context;
    protected RequestQueue requestQueue;

    /**
     * Called once by the Application before any controller is created.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A controller built before init keeps a null context and queue, because nothing here assigns
     * them again.
     */
    public BaseNetController() {
        context = appContext;
        // Without init there is no context, and subclasses skip their requests.
        if (context != null) {
            requestQueue = VolleyQueues.getDefaultQueue(context);
        }
    }

    protected abstract String getServiceName();

    /**
     * Params every request body carries: version code, channel and, when signed in, the phone.
     */
    public JSONObject getBaseParams() {
        // A new object on each call, so callers can add their own keys to it. It needs a non-null
        // context, which means init has run.
        JSONObject json = new JSONObject();
        try {
            json.put("version_code", AppUtils.getVersionCode(context, context.getPackageName()));
            json.put("channel", AppConfig.CHANNEL);
            // When there is no user info, the phone key is left out rather than set to null.
            UserInfo userInfo = AccountController.getInstance().getUserInfo();
            if (userInfo != null) {
                json.put("phone", userInfo.getPhone());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Example: with base URL B and service name S, funid 5 gives B +
     * "S/common?appid=3&funid=5&isapp=1".
     */
    public String getUrl(int funid) {
        return getServicePrefix() + "common?appid=3&funid=" + funid + "&isapp=1";
    }

    /**
     * Sends the JSON text unchanged; the method is public and not final, so a subclass can wrap
     * the body differently.
     */
    public String wrapParams(JSONObject json) {
        return json.toString();
    }

    /**
     * Cancels every pending request of this service on the shared queue.
     */
    public void release() {
        if (requestQueue != null) {
            // The prefix is computed once, before the filter runs over the whole queue.
            final String prefix = getServicePrefix();
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Matching is by URL rather than by tag, so this also cancels requests queued
                    // by other instances that use the same service name.
                    return request.getUrl() != null && request.getUrl().startsWith(prefix);
                }
            });
        }
    }

    /**
     * Read from NetSetting on every call, so a server switch shows up in the next URL that is
     * built.
     */
    private String getServicePrefix() {
        return NetSetting.getBaseUrl() + getServiceName() + "/";
    }
}
