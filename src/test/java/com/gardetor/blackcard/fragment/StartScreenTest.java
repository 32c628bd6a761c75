/*
 * Robolectric tests of MainActivity's start screens: the splash ad, the guide web page, the "mine"
 * tab, and how BaseFragment.applyServiceItem accepts a launch_main_tab item. Each test runs
 * against a backend stub that setUp starts and tearDown stops. Timing is steered by stopping and
 * restarting the default Volley queue and by idling the main looper. Helpers read the next started
 * intent, build service page URLs from a funid, and wait for the ad before clicking it.
 */
package com.gardetor.blackcard.fragment;

import static com.gardetor.blackcard.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.support.v4.app.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.*;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.gardetor.blackcard.*;
import com.quavafen.account.LoginActivity;
import com.quavafen.account.controller.AccountController;
import com.quavafen.cache.VolleyQueues;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.stub.BackendStub;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Used to sign in and later expected as the phone field of the loan_service request body.
     */
    private static final String PHONE = "13800000001";
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub from AppTestSupport, so logs and request bodies never carry
        // over between tests.
        backend = startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Consumes the next started intent from the shadow application. An explicit intent yields its
     * class name, and a URL intent yields its data, such as page(23).
     */
    private static String next() {
        Intent intent = shadowOf(getApplication()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /**
     * For example, page(22) is baseUrl plus
     * "frontend_blackcard_service/common?appid=3&funid=22&isapp=1". The guide loads funid 22, and
     * ad and row launches open funid 23.
     */
    private String page(int funid) {
        return backend.baseUrl() + "frontend_blackcard_service/common?appid=3&funid=" + funid + "&isapp=1";
    }

    /**
     * Returns null once the splash has removed itself from fl_launch, which is what the closing
     * assertions check.
     */
    private static Fragment splash(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_launch);
    }

    /** Waits for the ad and its image, clicks the view given, returns the splash. */
    private static Fragment click(MainActivity activity, int id) throws Exception {
        View skip = activity.findViewById(R.id.tv_jump);
        ImageView image = activity.findViewById(R.id.image);
        waitFor(() -> skip.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        // An id of 0 only waits for the ad, without clicking.
        if (id != 0) {
            activity.findViewById(id).performClick();
        }
        // Runs the work posted by the click, so a removed splash is already gone when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return splash(activity);
    }

    @Test
    public void splashShowsTheFirstValidAdAndCloses() throws Exception {
        // The ad comes 1 s late: the splash must count its 3 s from the ad.
        RequestQueue queue = VolleyQueues.getDefaultQueue(getApplication());
        // Holding the queue delays the ad response until the queue restarts one simulated second
        // later.
        queue.stop();
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleFor(1000);
        queue.start();
        click(activity, 0);
        // The ad arrives at about 1 s, so a 3 s count from the ad ends at about 4 s. At 3.3 s the
        // splash must still be up. A count from the start would already have closed it, and by 5 s
        // it must be gone.
        idleFor(start + 3300 - SystemClock.uptimeMillis());
        assertNotNull(splash(activity));
        idleFor(start + 5000 - SystemClock.uptimeMillis());
        assertNull(splash(activity));
        // A tap launches the ad's launch_params and closes at once; so does skip.
        assertNull(click(Robolectric.setupActivity(MainActivity.class), R.id.image));
        assertEquals(page(23), next());
        assertNull(click(Robolectric.setupActivity(MainActivity.class), R.id.tv_jump));
    }

    @Test
    public void guideLoadsItsPageFallsBackAndItsButtonsWork() throws Exception {
        // The activity is not resumed yet, so the URL the guide loads on creation can be checked
        // first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        View view = fm.findFragmentById(R.id.fl_guide).getView();
        WebView web = view.findViewById(R.id.web_view);
        assertEquals(page(22), shadowOf(web).getLastLoadedUrl());
        controller.resume().visible();
        // An SSL error followed by full progress must leave the fallback layout shown and the web
        // view hidden.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler(), null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(view.findViewById(R.id.rl_default).isShown() && !web.isShown());

        view.findViewById(R.id.tv_master).performClick();
        assertEquals(LoginActivity.class.getName(), next());
        // After signing in, the apply button is expected to end with no user info held and the
        // guide fragment removed.
        signIn(backend, PHONE, false);
        view.findViewById(R.id.tv_apply).performClick();
        waitFor(() -> AccountController.getInstance().getUserInfo() == null);
        assertNull(fm.findFragmentById(R.id.fl_guide));
    }

    @Test
    public void tabShowsItsCacheRefreshesAndLaunchesItsRows() throws Exception {
        // Seeds the tab's cache with one icon and the html "old", so it can render before any
        // network reply.
        getApplication().getSharedPreferences("mine", 0).edit()
                .putString("cache", "{icon_vo:[{}],html_txt:old}").commit();
        RequestQueue queue = VolleyQueues.getDefaultQueue(getApplication());
        // While the queue is stopped, only the cached row and html can appear.
        queue.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyFragment tab = (MyFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyFragment).findFirst().get();
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        WebView web = tab.getView().findViewById(R.id.web_view);
        TextView greeting = tab.getView().findViewById(R.id.tv_greeting);
        assertTrue(greeting.getText().toString().endsWith(getApplication().getString(R.string.fc)));
        assertEquals(1, list.getChildCount());
        assertEquals("old", shadowOf(web).getLastLoadDataWithBaseURL().data);
        queue.start();
        // Once the queue restarts, the refreshed data replaces the cache with three rows.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("黑卡会员专享服务"));

        // A must_login row signs in first, then launches; the list refreshes for the account.
        list.getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), next());
        // The stub must log a mine_list_click whose value is 1 before sign-in completes the
        // launch.
        waitFor(() -> backend.logs().stream().anyMatch(
                log -> log.optString("functionid").equals("mine_list_click") && log.optInt("value") == 1));
        signIn(backend, PHONE, true);
        assertEquals(page(23), next());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(greeting.getText().toString().endsWith(getApplication().getString(R.string.co)));
        // The refresh after sign-in must send the signed-in phone to loan_service request 41.
        waitFor(() -> PHONE.equals(backend.lastBody("loan_service", 41).optString("phone")));

        // A "launch_main_tab" row brings MainActivity forward and the tab takes its item.
        list.getChildAt(0).performClick();
        // Feeds the started intent back as a new intent, as when MainActivity is brought forward.
        controller.newIntent(shadowOf(getApplication()).getNextStartedActivity());
        assertEquals("黑卡", tab.title);

        // The pager detaches and attaches a tab; once all is destroyed, no account handler is left.
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // Detaching and reattaching mimics the pager, so handler registration must stay balanced
        // across both steps.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        controller.destroy();
        // Reads the controller's private handler map by reflection, and every list in it must be
        // empty after destroy.
        Field handlers = AccountController.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        for (List<?> registered : ((Map<?, List<?>>) handlers.get(AccountController.getInstance())).values()) {
            assertTrue(registered.isEmpty());
        }
    }

    /**
     * Builds an item whose value launches the main tab, with launchParams naming the tab and the
     * title T.
     */
    private static ServiceItemInfo item(String tab) {
        ServiceItemInfo item = new ServiceItemInfo();
        item.setValue("{launch:launch_main_tab,launchParams:{tab:" + tab + ",title:T}}");
        return item;
    }

    @Test
    public void applyServiceItemAcceptsNullUnchangedAndItsOwnTab() {
        BaseFragment fragment = new BaseFragment();
        fragment.tab = "mine";
        assertTrue(fragment.applyServiceItem(null));
        // A tab other than "mine" is refused the first time. Repeating the same item returns true
        // and leaves the title null.
        assertFalse(fragment.applyServiceItem(item("loan")));
        assertTrue(fragment.applyServiceItem(item("loan")));
        assertNull(fragment.title);
        assertTrue(fragment.applyServiceItem(item("mine")));
        assertEquals("T", fragment.title);
        ServiceItemInfo bare = new ServiceItemInfo();
        bare.setValue("{launch:launch_main_tab}");
        // An item with no launchParams is refused.
        assertFalse(fragment.applyServiceItem(bare));
        ServiceItemInfo noParams = new ServiceItemInfo();
        noParams.setValue("{launch:launch_main_tab,name:x}");
        // With an empty tab, an item lacking launchParams is accepted and sets the title to an
        // empty string.
        fragment.tab = "";
        assertTrue(fragment.applyServiceItem(noParams));
        assertEquals("", fragment.title);
    }
}
