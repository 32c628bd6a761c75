/*
 * Chooses the text of a toast for a failed request. getErrorText takes a non-empty "message" from
 * a VolleyError's JSON response body, or a non-empty String as it is. The show methods fall back
 * to a default text when it finds none. Any other object type, and null, also gives the default.
 */
package com.quavafen.base.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.gardetor.blackcard.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a failed request (a VolleyError or a message text) into a toast.
 */
public class NetErrorHandler {

    public static void showError(Context context, Object obj) {
        // The default text is the app's net_error string resource.
        showErrorWithDefault(context, obj, context.getString(R.string.net_error));
    }

    public static void showErrorWithDefault(Context context, Object obj, String def) {
        String text = getErrorText(obj);
        Toast.makeText(context, text != null ? text : def, Toast.LENGTH_SHORT).show();
    }

    /**
     * The "message" of a VolleyError's JSON body, a non-empty String itself, otherwise null.
     */
    public static String getErrorText(Object obj) {
        if (obj instanceof VolleyError) {
            VolleyError error = (VolleyError) obj;
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    // The body is decoded with the charset named in the response headers, or with
                    // UTF-8 when they name none.
                    String body = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));
                    // optString gives an empty string when the key is missing, and the check below
                    // then turns that into null.
                    String message = new JSONObject(body).optString("message");
                    if (!TextUtils.isEmpty(message)) {
                        return message;
                    }
                } catch (JSONException e) {
                    // not a JSON body: no text
                } catch (UnsupportedEncodingException e) {
                    // unknown charset: no text
                }
            }
        } else if (obj instanceof String && !TextUtils.isEmpty((String) obj)) {
            return (String) obj;
        }
        return null;
    }
}
