/*
 * A Volley request that always POSTs a caller-made JSON text body. It turns the reply bytes into a
 * JSONObject on Volley's worker thread before the listener gets it. Caching is off, and a reply
 * that cannot be decoded or parsed becomes a ParseError for the error listener.
 */
package com.quavafen.base.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON text body and parses the reply as a JSON object.
 */
public class NetJsonRequest extends JsonRequest<JSONObject> {

    public NetJsonRequest(String url, String body, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, body, listener, errorListener);
        // Bodies differ per call while the URL does not, so replies are never cached.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header, or JsonRequest's PROTOCOL_CHARSET
            // when the header names none.
            String text = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // An empty reply, or one that is not a JSON object, throws JSONException here and ends
            // as a ParseError.
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
