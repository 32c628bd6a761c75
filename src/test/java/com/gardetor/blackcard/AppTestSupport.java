/*
 * Shared set-up for Robolectric tests. startBackend clears the app's static singletons, starts a
 * BackendStub on port 0 and publishes its base URL as a system property, so each test gets fresh
 * managers and queues. It must run before anything in the test touches those singletons. waitFor
 * and idleFor drive the main looper while real time passes, so replies built on network threads
 * are delivered. signIn chains these steps to run a full verify-code sign-in against the stub.
 */
package com.gardetor.blackcard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.gardetor.blackcard.card.order.GalaxyOrderManager;
import com.gardetor.blackcard.my.MineDataManager;
import com.quavafen.account.controller.AccountController;
import com.quavafen.ad.LoanAdManager;
import com.quavafen.cache.VolleyQueues;
import com.quavafen.location.manager.CityLocationManager;
import com.quavafen.push.PushMessageManager;
import com.quavafen.statistics.StatisticsManager;
import com.quavafen.stub.BackendStub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the backend stand-in for a test and gives the app fresh singletons for the test's Application. */
public final class AppTestSupport {
    /**
     * These are the classes whose static, non-final reference fields are reset. The holder class
     * is looked up by name, and a missing class makes AppTestSupport fail to initialise with the
     * wrapped IllegalStateException.
     */
    private static final Class<?>[] SINGLETONS = {VolleyQueues.class, AccountController.class, LoanAdManager.class,
            MineDataManager.class, GalaxyOrderManager.class, StatisticsManager.class, CityLocationManager.class,
            PushMessageManager.class, forName("com.gardetor.blackcard.fragment.loanservice.LoanServiceClient$SingletonHolder")};

    private AppTestSupport() {
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BackendStub startBackend() throws Exception {
        // The stub's data directory is resolved against the working directory of the test run.
        return startBackend(new File("stubs/backend/data"));
    }

    public static BackendStub startBackend(File dataDir) throws Exception {
        // The reset comes first, so no manager or queue left by an earlier test survives into this
        // test's backend.
        resetSingletons();
        BackendStub backend = new BackendStub(dataDir);
        backend.start(0);
        // The URL is set after start(), so baseUrl() reflects the server that is actually running.
        System.setProperty("blackcard.base_url", backend.baseUrl());
        return backend;
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final object fields can be reset; primitives and finals keep
                // their values.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // A live queue is stopped before it is dropped, so its dispatcher threads do
                    // not go on running into the next test.
                    if (value instanceof RequestQueue) {
                        ((RequestQueue) value).stop();
                    }
                    // A holder's instance is replaced (its getInstance never creates one); others are made anew lazily.
                    field.set(null, type.getSimpleName().equals("SingletonHolder")
                            ? field.getType().getDeclaredConstructor().newInstance() : null);
                }
            }
        }
    }

    /** Lets real time pass and runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give the 10 s bound. The condition is checked after each
        // idle, so one that is already true returns without any sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Signs in through the stand-in with the code it sent, completing the sign-in when asked. */
    public static void signIn(BackendStub backend, String phone, boolean complete) throws Exception {
        AccountController account = AccountController.getInstance();
        account.requestVerifyCode(phone, 1);
        // The stub records the code it issued for the phone, and the login waits until that code
        // exists.
        waitFor(() -> backend.verifyCodeOf(phone) != null);
        account.login(phone, backend.verifyCodeOf(phone));
        waitFor(() -> account.getUserInfo() != null);
        account.setLoginState(complete);
    }

    /** Runs the main looper's clock forward, letting replies from network threads arrive meanwhile. */
    public static void idleFor(long millis) throws Exception {
        // Each 50 ms step of looper time costs only 20 ms of real sleep. For example,
        // idleFor(1000) runs 20 steps, moving the clock 1000 ms in about 400 ms of wall time and
        // giving network threads that time to post replies.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
