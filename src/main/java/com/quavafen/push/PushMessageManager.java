/*
 * A process-wide registry of Handlers. It keeps them in a copy-on-write list, so the list can be
 * iterated while handlers are added or removed on other threads.
 */
package com.quavafen.push;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handlers that want push messages.
 */
public class PushMessageManager {
    private static PushMessageManager instance;
    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    private PushMessageManager() {
    }

    /**
     * The context argument is not used.
     */
    public static synchronized PushMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushMessageManager();
        }
        return instance;
    }

    public void addHandler(Handler handler) {
        // Null handlers, and handlers that are already registered, are ignored.
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }
}
