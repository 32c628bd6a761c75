/*
 * A singleton controller for the service named loan_service. Each call posts one log entry to
 * funid 1000: the base params plus page, log type, event id and value. Requests go on the shared
 * Volley queue, and replies and errors are only logged, with nothing retried or reported back. If
 * BaseNetController.init had not run when the singleton was made, every call returns at once for
 * the life of the process.
 */
package com.quavafen.statistics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.common.log.LogUtils;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends usage logs (clicks, events) to the log endpoint of loan_service.
 */
public class StatisticsManager extends BaseNetController {

    private static StatisticsManager instance;

    private StatisticsManager() {
        super();
    }

    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    @Override
    protected String getServiceName() {
        // Becomes the URL path segment, and the prefix that release cancels by.
        return "loan_service";
    }

    /**
     * Fire and forget: the reply and any failure are only logged. A non-null obj tags the request.
     */
    public void doStatistics(Object obj, String page, String type, String event, int value) {
        // The queue is null when the singleton was built before init; then nothing is sent.
        if (requestQueue == null) {
            return;
        }
        try {
            JSONObject data = getBaseParams();
            data.put("page", page);
            data.put("log_type", type);
            data.put("functionid", event);
            // value goes out as a JSON number, and the event name goes under the key functionid.
            data.put("value", value);
            NetJsonRequest request = new NetJsonRequest(getUrl(1000), wrapParams(data),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtils.printJson(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.printException(error);
                        }
                    });
            // A tag lets a caller cancel its own log requests on the queue by that tag.
            if (obj != null) {
                request.setTag(obj);
            }
            requestQueue.add(request);
        } catch (JSONException e) {
            // A failed put is logged, and no request is queued.
            LogUtils.printException(e);
        }
    }
}
