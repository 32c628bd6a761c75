/*
 * Keeps two lazily created, app-wide Volley request queues. The default queue comes from
 * Volley.newRequestQueue with HttpStackImpl. The async queue comes from createQueue with three
 * network threads and a disk cache under the cache dir's volley_asyn folder. Its responses are
 * delivered through AsyncTask.SERIAL_EXECUTOR, so callbacks run one at a time off the main thread.
 */
package com.quavafen.cache;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;
import com.quavafen.core.http.HttpStackImpl;

import java.io.File;

/**
 * Volley 队列集合
 */

public class VolleyQueues {

    /** volley默认队列 */
    private static RequestQueue defaultQueue;
    /** volley异步队列 */
    private static RequestQueue asyncQueue;

    private static int poolSize = 3;

    private VolleyQueues() {
    }

    /**
     * Synchronized, so concurrent first calls share one queue.
     */
    public static synchronized RequestQueue getDefaultQueue(Context context) {
        if (defaultQueue == null) {
            defaultQueue = Volley.newRequestQueue(context, new HttpStackImpl());
        }
        return defaultQueue;
    }

    public static synchronized RequestQueue getAsyncQueue(Context context) {
        if (asyncQueue == null) {
            asyncQueue = createQueue(context, poolSize);
        }
        return asyncQueue;
    }

    /**
     * 创建新的队列，请求结果通过串行执行器分发
     */
    public static RequestQueue createQueue(Context context, int poolSize) {
        File cacheDir = new File(context.getCacheDir(), "volley_asyn");

        HttpStackImpl stack = new HttpStackImpl();
        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
                network, poolSize, new ExecutorDelivery(AsyncTask.SERIAL_EXECUTOR));
        // A queue dispatches no requests until start is called.
        queue.start();
        return queue;
    }

}
