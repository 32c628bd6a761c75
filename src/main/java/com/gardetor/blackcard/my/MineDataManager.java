/*
 * Fetches the service icon list and a few other payloads from the server, and keeps the last icon
 * response in SharedPreferences so it can be replayed without a network call. fetchServiceIcons,
 * fetchIconsAlt and loadCachedIcons all end in parseAndCache, which turns the "icon_vo" array and
 * the "html_txt" string into a DataCallback.onLoaded call. Only network replies are written back
 * to the cache, under a key that depends on whether the test server is selected. The other
 * requests hand their replies to caller listeners or only log them, and every request is skipped
 * while the inherited requestQueue is null.
 */
package com.gardetor.blackcard.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.common.log.LogUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.carlife.parser.ServiceItemParser;
import com.quavafen.debug.DebugConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineDataManager extends BaseNetController {

    /**
     * The "mine" preferences file holds one cached icon response per server mode, under CACHE_KEY
     * or CACHE_TEST_KEY.
     */
    private static final String PREFS_NAME = "mine";
    private static final String CACHE_KEY = "cache";
    private static final String CACHE_TEST_KEY = "cache_test";

    private static MineDataManager instance;
    private SharedPreferences preferences;

    /**
     * Reads the inherited context field, so that field must be non-null by the first getInstance
     * call.
     */
    private MineDataManager() {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static MineDataManager getInstance() {
        if (instance == null) {
            synchronized (MineDataManager.class) {
                if (instance == null) {
                    instance = new MineDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends type 3 to the getUrl(11) address. A reply is logged, parsed, cached and passed to
     * onLoaded. A network error reaches onError with the error's text. A JSONException while
     * building parameters is only printed, and the callback is then never called.
     */
    public void fetchServiceIcons(@NonNull final DataCallback callback) {
        if (requestQueue != null) {
            try {
                final JSONObject data = getBaseParams();
                data.put("type", 3);
                requestQueue.add(new NetJsonRequest(getUrl(11), wrapParams(data), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.printMessage(response.toString());
                        parseAndCache(response, false, callback);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.printException(error);
                        callback.onError(error.toString());
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Errors are only logged, so listener hears only about successful replies and the caller gets
     * no signal on failure.
     */
    public void fetchExtraConfig(final Response.Listener<JSONObject> listener) {
        if (requestQueue != null) {
            try {
                final JSONObject data = getBaseParams();
                data.put("type", 15);
                requestQueue.add(new NetJsonRequest(getUrl(10), wrapParams(data),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                LogUtils.printMessage(response.toString());
                                listener.onResponse(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.printException(error);
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same flow as fetchServiceIcons, but posts the base parameters without a type
     * field to getUrl(41). Both write the same cache key, so loadCachedIcons replays whichever
     * reply arrived last.
     */
    public void fetchIconsAlt(final DataCallback callback) {
        if (requestQueue != null) {
            final JSONObject data = getBaseParams();
            requestQueue.add(new NetJsonRequest(getUrl(41), wrapParams(data), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LogUtils.printMessage(response.toString());
                    parseAndCache(response, false, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.printException(error);
                    callback.onError(error.toString());
                }
            }));
        }
    }

    /**
     * Sends a click record with page "main", the given position, log type, module and the item's
     * name as "functionid" to getUrl(1000). The reply and any error are only logged. item must be
     * non-null because getName is called on it.
     */
    public void reportItemClick(ServiceItemInfo item, int position) {
        if (requestQueue != null) {
            try {
                final JSONObject data = getBaseParams();
                data.put("page", "main");
                data.put("position", position);
                data.put("log_type", "click");
                data.put("ck_module", "maintab");
                data.put("functionid", item.getName());

                requestQueue.add(new NetJsonRequest(getUrl(1000), wrapParams(data), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.printMessage(response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.printException(error);
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When fromCache is false, the whole response string is stored so a later replay goes through
     * exactly the same parsing. When it is true, the write is skipped, so replaying does not
     * rewrite identical data. optString yields "" for a missing "html_txt", so url is never null.
     */
    private void parseAndCache(@NonNull JSONObject response, boolean fromCache, DataCallback callback) {
        final JSONArray itemArray = response.optJSONArray("icon_vo");
        final String url = response.optString("html_txt");
        ArrayList<ServiceItemInfo> items = ServiceItemParser.parseServiceItems(itemArray);
        if (!fromCache) {
            // apply() commits to memory at once and writes to disk in the background, without
            // reporting a result.
            preferences.edit().putString(getCacheKey(), response.toString()).apply();
        }

        if (callback != null) {
            callback.onLoaded(items, url);
        }
    }

    @NonNull
    private String getCacheKey() {
        // Separate keys keep a test-server payload from being replayed while the production server
        // is selected, and the reverse.
        return DebugConfig.isTestServer() ? CACHE_TEST_KEY : CACHE_KEY;
    }

    /**
     * Runs synchronously on the caller's thread. A missing key yields the default "" and ends in
     * onError("null"). Unparsable text ends in onError with the exception text. Otherwise the
     * stored JSON is parsed with fromCache true.
     */
    public void loadCachedIcons(@NonNull final DataCallback callback) {
        String cached = preferences.getString(getCacheKey(), "");
        if (!TextUtils.isEmpty(cached)) {
            try {
                JSONObject response = new JSONObject(cached);
                parseAndCache(response, true, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(e.toString());
            }
        } else {
            callback.onError("null");
        }
    }

    /**
     * Uses the same getUrl(58) address as LoanServiceClient.requestLoanData but with type 1
     * instead of 9. The caller's listeners are attached to the request unchanged.
     */
    public void fetchLoanInfo(final Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        if (requestQueue != null) {
            try {
                final JSONObject data = getBaseParams();
                data.put("type", 1);
                requestQueue.add(new NetJsonRequest(getUrl(58), wrapParams(data), listener, errorListener));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getServiceName() {
        // Same service name as LoanServiceClient.
        return "loan_service";
    }

    /**
     * onLoaded receives the parsed items and the "html_txt" string. onError receives a message
     * text.
     */
    public interface DataCallback {
        void onLoaded(ArrayList<ServiceItemInfo> items, String url);

        void onError(String error);
    }
}
