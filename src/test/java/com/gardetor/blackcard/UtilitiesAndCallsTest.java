/*
 * Robolectric tests for small utilities and for MineDataManager's network calls, run against a
 * BackendStub started fresh for each test. The test class is its own DataCallback: onLoaded stores
 * the items and page so tests can poll for them, and onError fails the test at once. Each test
 * checks one behaviour of the badge preferences, the text formatter, the splash ad parser, the
 * Volley queues or the manager.
 */
package com.gardetor.blackcard;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.gardetor.blackcard.my.MineDataManager;
import com.gardetor.blackcard.util.*;
import com.quavafen.ad.*;
import com.quavafen.cache.VolleyQueues;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.stub.BackendStub;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesAndCallsTest implements MineDataManager.DataCallback {
    /**
     * Robolectric gives each test a new application with empty preferences, so the first-launch
     * flag starts out true.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    /**
     * Set only by onLoaded; tests poll it for a non-null value to know that a reply has arrived.
     */
    private List<ServiceItemInfo> items;
    private String page;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Override
    public void onLoaded(ArrayList<ServiceItemInfo> items, String url) {
        this.items = items;
        page = url;
    }

    @Override
    public void onError(String error) {
        // Any error reply fails the test, so the success-path tests need no separate error check.
        fail(error);
    }

    @Test
    public void badgeStoreKeepsTheFirstLaunchFlagAndCountsUntilReset() {
        assertTrue(BadgeStore.isFirstLaunch(context));
        BadgeStore.setFirstLaunch(context, false);
        assertFalse(BadgeStore.isFirstLaunch(context));
        // Two updates with false count up to 2, and one with true drops the count back to 0.
        BadgeStore.updateBadgeCount(context, false);
        BadgeStore.updateBadgeCount(context, false);
        assertEquals(2, BadgeStore.getBadgeCount(context));
        BadgeStore.updateBadgeCount(context, true);
        assertEquals(0, BadgeStore.getBadgeCount(context));
    }

    @Test
    public void textFormatUtilsPutsACommaFrom1000UpAndGreetsByTheHour() {
        assertEquals("999", TextFormatUtils.formatWithCommas("999"));
        assertEquals("1,000", TextFormatUtils.formatWithCommas("1000"));
        assertEquals("1,234,567", TextFormatUtils.formatWithCommas("1234567"));
        // With a leading minus sign no commas are added at all, even though 2500 would otherwise
        // get one.
        assertEquals("-2500", TextFormatUtils.formatWithCommas("-2500"));
        StringBuilder greetings = new StringBuilder();
        // The hours sit on each side of the boundaries. 6 and 22 get the night greeting, 7 and 11
        // the morning one, 12 and 17 the afternoon one, and 18 and 21 the evening one. Each
        // greeting ends with ", ", which the expected string keeps.
        for (int hour : new int[] {6, 7, 11, 12, 17, 18, 21, 22}) {
            greetings.append(TextFormatUtils.getGreeting(hour));
        }
        assertEquals("晚安, 早上好, 早上好, 下午好, 下午好, 晚上好, 晚上好, 晚安, ", greetings.toString());
    }

    @Test
    public void splashAdParserTakesTheFirstEntryOfList() throws Exception {
        SplashAd ad = SplashAdParser.parseSplashAd(new JSONObject(
                "{'list':[{'imgurl':'a.png','launch_params':'{}'},{'imgurl':'b.png'}]}"));
        assertEquals("a.png {}", ad.getImgUrl() + " " + ad.getLaunchParams());
        // An empty list still gives an ad object, with a null image URL instead of a null result.
        assertNull(SplashAdParser.parseSplashAd(new JSONObject("{'list':[]}")).getImgUrl());
    }

    @Test
    public void volleyQueuesAnswerThroughTheSerialExecutorOffTheMainThread() throws Exception {
        RequestQueue shared = VolleyQueues.getAsyncQueue(context), own = VolleyQueues.createQueue(context, 1);
        List<String> threads = new CopyOnWriteArrayList<>();
        for (RequestQueue queue : new RequestQueue[] {shared, own}) {
            // The error listener is null, so only successful replies record the thread they were
            // delivered on.
            queue.add(new StringRequest(backend.baseUrl() + "images/icon.png", a -> threads.add(Thread.currentThread().getName()), null));
        }
        AppTestSupport.waitFor(() -> threads.size() == 2);
        for (String thread : threads) {
            assertTrue(thread, thread.startsWith("AsyncTask #")); // the serial executor's pool
        }
        // Only the queue created here is stopped; the shared queue is stopped by AppTestSupport's
        // reset before the next test.
        own.stop();
    }

    @Test
    public void serviceIconsAreAskedWithType3AndKeptForReplay() throws Exception {
        MineDataManager.getInstance().fetchServiceIcons(this);
        AppTestSupport.waitFor(() -> items != null);
        // The stub keeps the last body of loan_service call 11, which shows the type that was
        // sent.
        assertEquals(3, backend.lastBody("loan_service", 11).getInt("type"));
        assertEquals("我的黑卡", items.get(0).getName());
        assertTrue(page.startsWith("<html>"));
        List<ServiceItemInfo> fetched = items;
        items = null;
        // The replay from the cache is asserted straight away, so loadCachedIcons must call back
        // synchronously with what the fetch stored.
        MineDataManager.getInstance().loadCachedIcons(this);
        assertEquals(fetched, items);
    }

    @Test
    public void extraConfigReachesTheListenerOnlyOnSuccess() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        int[] finished = {0};
        // Counting finished requests lets the test also wait for the failed call, which never
        // reaches the answer listener.
        VolleyQueues.getDefaultQueue(context).addRequestFinishedListener(r -> finished[0]++);
        MineDataManager.getInstance().fetchExtraConfig(answers::add);
        AppTestSupport.waitFor(() -> finished[0] == 1);
        assertEquals("400-000-0000", answers.get(0).getString("hotline"));
        // With the stub stopped, the second request fails, and answers must still hold only the
        // first reply.
        backend.stop();
        MineDataManager.getInstance().fetchExtraConfig(answers::add);
        AppTestSupport.waitFor(() -> finished[0] == 2);
        assertEquals(1, answers.size());
    }

    @Test
    public void itemClickIsLoggedWithItsNameAndPosition() throws Exception {
        ServiceItemInfo item = new ServiceItemInfo();
        item.setName("借款记录");
        MineDataManager.getInstance().reportItemClick(item, 1);
        AppTestSupport.waitFor(() -> backend.logs().size() == 1);
        JSONObject log = backend.logs().get(0);
        assertEquals("借款记录 1 click", log.getString("functionid") + " " + log.getInt("position") + " " + log.getString("log_type"));
    }
}
