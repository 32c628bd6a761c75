/*
 * Singleton network client that adds type 9 to the shared base parameters and queues a JSON
 * request to the URL that getUrl returns for 58 under the "loan_service" name. The reply or error
 * goes straight to the caller's listeners.
 */
package com.gardetor.blackcard.fragment.loanservice;

import com.android.volley.Response;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanServiceClient extends BaseNetController {

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    public static LoanServiceClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static LoanServiceClient INSTANCE = new LoanServiceClient();
    }

    /**
     * If requestQueue is null, nothing is sent and neither listener is called. A JSONException
     * while building parameters is only printed.
     */
    public void requestLoanData(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (requestQueue != null) {
            try {
                final JSONObject data = getBaseParams();
                data.put("type", 9);
                requestQueue.add(new NetJsonRequest(getUrl(58), wrapParams(data), listener, errorListener));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getServiceName() {
        return "loan_service";
    }
}
