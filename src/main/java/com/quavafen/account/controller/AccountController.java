/*
 * Singleton controller for the account service. Each operation builds a request from the base
 * parameters and posts it under its function number. Its response or error listener updates the
 * stored user and login flag in preferences, then reports the outcome by posting messages to
 * handlers. Handlers register under a key that selects which messages they receive, while callback
 * handlers receive every message; both registries are guarded by the instance lock. A sign-in
 * takes two steps: login(phone, code) stores the user with the flag off, and setLoginState(true)
 * completes it and runs any listener saved by login(listener).
 */
package com.quavafen.account.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.common.log.LogUtils;
import com.quavafen.account.LoginActivity;
import com.quavafen.account.bean.UserInfo;
import com.quavafen.base.net.BaseNetController;
import com.quavafen.base.net.NetJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's one account: talks to "account_service", keeps the user and the login flag in the
 * "account" preferences and reports every outcome to the registered handlers.
 */
public class AccountController extends BaseNetController {

    /**
     * Keys select handler lists: 1 for the sign-in requests, 2 for code requests, 9 for account
     * changes and 10 for sign-outs.
     */
    private static final int KEY_LOGIN = 1;
    private static final int KEY_VERIFY_CODE = 2;
    private static final int KEY_ACCOUNT_CHANGED = 9;
    private static final int KEY_LOGOUT = 10;
    /** Messages without a key go to the callback handlers only. */
    private static final int NO_KEY = 0;

    /**
     * Message codes go into msg.what; for 11001, arg1 0 means accepted and 1 means refused.
     */
    private static final int MSG_LOGIN_START = 11000;
    private static final int MSG_LOGIN_RESULT = 11001;
    private static final int MSG_LOGIN_ERROR = 11002;
    private static final int MSG_LOGIN_END = 11006;
    private static final int MSG_LOGOUT_DONE = 11010;
    private static final int MSG_LOGOUT_FAILED = 11011;
    private static final int MSG_UPDATE_DONE = 11012;
    private static final int MSG_UPDATE_ERROR = 11013;
    private static final int MSG_AVATAR_DONE = 11014;
    private static final int MSG_UPDATE_REFUSED = 11015;
    private static final int MSG_USER_CHANGED = 11016;
    private static final int MSG_ACCOUNT_CHANGED = 11024;
    private static final int MSG_VERIFY_CODE_RESULT = 11026;
    private static final int MSG_VERIFY_CODE_ERROR = 11027;

    private static final String PREFS_NAME = "account";
    private static final String KEY_USER = "user";
    /**
     * The stored user and this flag are separate entries, so the flag can be true while no user
     * can be read.
     */
    private static final String KEY_IS_LOGIN = "is_login";

    /**
     * Read and written only under the instance lock; sendMessage copies the targets under it and
     * posts outside.
     */
    private final Map<Integer, List<Handler>> handlers = new HashMap<Integer, List<Handler>>();
    private final List<Handler> callbackHandlers = new ArrayList<Handler>();
    /**
     * One slot: a second login(listener) before sign-in completes replaces the first listener,
     * which then never runs.
     */
    private AccountAttachListener pendingListener;

    private static AccountController instance;

    public static synchronized AccountController getInstance() {
        if (instance == null) {
            instance = new AccountController();
        }
        return instance;
    }

    private AccountController() {
    }

    @Override
    protected String getServiceName() {
        return "account_service";
    }

    private SharedPreferences getPreferences() {
        return getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new object on every call (read from the preferences), or null when nobody is signed in.
     */
    public UserInfo getUserInfo() {
        String json = getPreferences().getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        try {
            // Unparsable stored JSON is logged and treated as no user.
            return UserInfo.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            LogUtils.printException(e);
            return null;
        }
    }

    public boolean isLogin() {
        return getPreferences().getBoolean(KEY_IS_LOGIN, false);
    }

    /**
     * A completed sign-in (true) runs the pending listener once and tells key-9 handlers (as a sign-out does).
     */
    public void setLoginState(boolean login) {
        // Written first: apply updates the in-memory preferences at once, so the listener and
        // handlers already see isLogin true.
        getPreferences().edit().putBoolean(KEY_IS_LOGIN, login).apply();
        if (login) {
            AccountAttachListener listener = pendingListener;
            // Cleared before the call, so a listener that calls login(listener) again keeps its
            // new listener.
            pendingListener = null;
            if (listener != null) {
                listener.onAccountAttach();
            }
            sendMessage(KEY_ACCOUNT_CHANGED, MSG_ACCOUNT_CHANGED, 0, 0, null);
        }
    }

    public void gotoLogin() {
        Context appContext = getAppContext();
        Intent intent = new Intent(appContext, LoginActivity.class);
        // Needed because an application context, not an activity, starts the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Opens the login screen; the listener runs once the sign-in completes.
     */
    public void login(AccountAttachListener listener) {
        pendingListener = listener;
        gotoLogin();
    }

    public void requestVerifyCode(final String phone, final int mode) {
        JSONObject data = getBaseParams();
        try {
            data.put("phone", phone);
            data.put("mode", mode);
        } catch (JSONException e) {
            LogUtils.printException(e);
            return;
        }
        post(1, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                // arg1 carries the service's status (0 when absent), arg2 the mode and obj the
                // phone, so a handler can match the reply to its request.
                sendMessage(KEY_VERIFY_CODE, MSG_VERIFY_CODE_RESULT, response.optInt("status"), mode, phone);
            }
        }, errorReporter(KEY_VERIFY_CODE, MSG_VERIFY_CODE_ERROR));
    }

    public void login(final String phone, String code) {
        JSONObject data = getBaseParams();
        try {
            // Replaces the base "phone" of any account signed in before.
            data.put("phone", phone);
            data.put("code", code);
        } catch (JSONException e) {
            LogUtils.printException(e);
            return;
        }
        // Posted before the request is queued; the result then follows on key 1.
        sendMessage(KEY_LOGIN, MSG_LOGIN_START, 0, 0, null);
        post(2, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                // A missing status reads as -1 and counts as a refusal.
                if (response.optInt("status", -1) == 0) {
                    JSONObject userJson = response.optJSONObject("user");
                    // A reply without a user object still stores an empty user that carries the
                    // entered phone.
                    UserInfo user = userJson != null ? UserInfo.fromJson(userJson) : new UserInfo();
                    if (user.getPhone() == null) {
                        user.setPhone(phone);
                    }
                    // The new user is stored at once (later requests carry its phone), but the
                    // sign-in completes only when the caller sets the login state.
                    storeUser(user, false);
                    sendMessage(NO_KEY, MSG_USER_CHANGED, 0, 0, null);
                    sendMessage(KEY_LOGIN, MSG_LOGIN_RESULT, 0, 0, null);
                } else {
                    sendMessage(KEY_LOGIN, MSG_LOGIN_RESULT, 1, 0, null);
                    // Nothing else follows a refusal, so this ends the attempt (clears the loading dialog).
                    sendMessage(KEY_LOGIN, MSG_LOGIN_END, 0, 0, null);
                }
            }
        }, errorReporter(KEY_LOGIN, MSG_LOGIN_ERROR));
    }

    public void logout() {
        post(3, getBaseParams(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                if (response.optInt("status", -1) == 0) {
                    // User and flag go in one edit, so no reader sees the flag cleared while the
                    // user is still stored.
                    getPreferences().edit().remove(KEY_USER).putBoolean(KEY_IS_LOGIN, false).apply();
                    sendMessage(NO_KEY, MSG_USER_CHANGED, 0, 0, null);
                    sendMessage(KEY_LOGOUT, MSG_LOGOUT_DONE, 0, 0, null);
                    // Order: user changed to the callback handlers, then key 10, then key 9, where
                    // MainActivity listens.
                    sendMessage(KEY_ACCOUNT_CHANGED, MSG_ACCOUNT_CHANGED, 0, 0, null);
                } else {
                    // A refused sign-out leaves the stored user and flag as they were.
                    sendMessage(KEY_LOGOUT, MSG_LOGOUT_FAILED, 0, 0, null);
                }
            }
        }, errorReporter(KEY_LOGOUT, MSG_LOGOUT_FAILED));
    }

    public void updateUserInfo(final UserInfo info) {
        JSONObject data = getBaseParams();
        try {
            // Only the nickname is sent; the other fields of info are used only when the reply
            // carries no user.
            data.put("nick_name", info.getNickName());
        } catch (JSONException e) {
            LogUtils.printException(e);
            return;
        }
        post(4, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                if (response.optInt("status", -1) == 0) {
                    JSONObject userJson = response.optJSONObject("user");
                    // The current login flag is passed back, so storing the user keeps the flag as
                    // it is.
                    storeUser(userJson != null ? UserInfo.fromJson(userJson) : info, isLogin());
                    sendMessage(NO_KEY, MSG_USER_CHANGED, 0, 0, null);
                    sendMessage(NO_KEY, MSG_UPDATE_DONE, 0, 0, null);
                } else {
                    // 11015 means the service refused; network failures come as 11013 with the
                    // error in obj.
                    sendMessage(NO_KEY, MSG_UPDATE_REFUSED, 0, 0, null);
                }
            }
        }, errorReporter(NO_KEY, MSG_UPDATE_ERROR));
    }

    /**
     * Sends the file's bytes as base64 in "avatar"; an unreadable file reports 11013 at once.
     */
    public void uploadAvatar(String path) {
        JSONObject data = getBaseParams();
        try {
            // The whole file is read into memory and encoded without line breaks.
            data.put("avatar", Base64.encodeToString(readFile(path), Base64.NO_WRAP));
        } catch (IOException | JSONException e) {
            LogUtils.printException(e);
            // Wrapped in a VolleyError so handlers see the same obj type as for a network failure;
            // no request is sent.
            sendMessage(NO_KEY, MSG_UPDATE_ERROR, 0, 0, new VolleyError(e));
            return;
        }
        post(5, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                JSONObject userJson = response.optJSONObject("user");
                // Success needs status 0 and a user object; otherwise 11013 arrives with a null
                // obj, unlike a network failure.
                if (response.optInt("status", -1) == 0 && userJson != null) {
                    storeUser(UserInfo.fromJson(userJson), isLogin());
                    sendMessage(NO_KEY, MSG_USER_CHANGED, 0, 0, null);
                    sendMessage(NO_KEY, MSG_AVATAR_DONE, 0, 0, null);
                } else {
                    sendMessage(NO_KEY, MSG_UPDATE_ERROR, 0, 0, null);
                }
            }
        }, errorReporter(NO_KEY, MSG_UPDATE_ERROR));
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until end of stream, copying only the n bytes that each read returned.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally, so the file is released even when a read throws.
            in.close();
        }
    }

    /**
     * Logs a failed request and reports it under the key with the error as the message object.
     */
    private Response.ErrorListener errorReporter(final int key, final int what) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.printError(String.valueOf(error));
                // The error itself goes in obj; arg1 and arg2 are 0.
                sendMessage(key, what, 0, 0, error);
            }
        };
    }

    private void storeUser(UserInfo user, boolean login) {
        // User and flag are written in one apply, so they change together.
        getPreferences().edit()
                .putString(KEY_USER, user.toJson().toString())
                .putBoolean(KEY_IS_LOGIN, login)
                .apply();
    }

    private void post(int funid, JSONObject data, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        // Without a request queue nothing is sent and neither listener runs, so no result message
        // follows.
        if (requestQueue != null) {
            requestQueue.add(new NetJsonRequest(getUrl(funid), wrapParams(data), listener, errorListener));
        }
    }

    public synchronized void addHandler(int key, Handler handler) {
        if (handler == null) {
            return;
        }
        // The same handler may sit under several keys; a duplicate under one key is ignored, as is
        // null.
        List<Handler> list = handlers.get(key);
        if (list == null) {
            list = new ArrayList<Handler>();
            handlers.put(key, list);
        }
        if (!list.contains(handler)) {
            list.add(handler);
        }
    }

    /**
     * Removes the handler under every key.
     */
    public synchronized void removeHandler(Handler handler) {
        // Emptied lists stay in the map; sendMessage simply finds no handler in them.
        for (List<Handler> list : handlers.values()) {
            list.remove(handler);
        }
    }

    public synchronized void addCallbackHandler(Handler handler) {
        // Callback handlers receive every message, whatever its key, including NO_KEY ones.
        if (handler != null && !callbackHandlers.contains(handler)) {
            callbackHandlers.add(handler);
        }
    }

    public synchronized void removeCallbackHandler(Handler handler) {
        callbackHandlers.remove(handler);
    }

    /**
     * One message to each handler of the key and to each callback handler (a handler registered
     * in both places gets it once).
     */
    private void sendMessage(int key, int what, int arg1, int arg2, Object obj) {
        // Insertion order puts key handlers before callback handlers.
        Set<Handler> targets = new LinkedHashSet<Handler>();
        synchronized (this) {
            List<Handler> list = handlers.get(key);
            if (list != null) {
                targets.addAll(list);
            }
            targets.addAll(callbackHandlers);
        }
        // Posting happens outside the lock, so a handler that registers or removes itself
        // meanwhile cannot disturb the loop.
        for (Handler handler : targets) {
            // Each call only enqueues; handleMessage runs later on the handler's own looper. A
            // refused sign-in, for example, arrives as what 11001 with arg1 1.
            handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
        }
    }

    public interface AccountAttachListener {
        void onAccountAttach();
    }
}
