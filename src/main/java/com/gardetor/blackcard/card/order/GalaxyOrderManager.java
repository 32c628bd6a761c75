/*
 * Singleton network controller for the galaxy service: it adds a card id to the base parameters,
 * queues one JSON request and leaves the reply to the caller's listeners.
 */
package com.gardetor.blackcard.card.order;

import com.android.volley.Response;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks "galaxy_service" for the order of a card.
 */
public class GalaxyOrderManager extends BaseNetController {

    private static GalaxyOrderManager instance;

    public static synchronized GalaxyOrderManager getInstance() {
        if (instance == null) {
            instance = new GalaxyOrderManager();
        }
        return instance;
    }

    private GalaxyOrderManager() {
    }

    /**
     * The reply carries {"galaxyCardOrder": {"order_status": int}}.
     */
    public void requestGalaxyOrder(int cardId, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        // Without a request queue the call does nothing and neither listener ever runs.
        if (requestQueue != null) {
            try {
                JSONObject data = getBaseParams();
                // The card id joins the shared base parameters; the request goes to getUrl(2) of
                // this service.
                data.put("card_id", cardId);
                requestQueue.add(new NetJsonRequest(getUrl(2), wrapParams(data), listener, errorListener));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getServiceName() {
        return "galaxy_service";
    }
}
