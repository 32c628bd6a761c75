/*
 * Checks which ad LoanAdManager picks by rewriting ads.json in a per-test copy of the server's
 * data folder before each request. BackendStub rereads its data files on every call, so loan_utils
 * funid 7 returns the new list without a restart. The device city comes from the blackcard.city
 * system property, which setUp sets and tearDown clears. requestAd blocks through waitFor until
 * the callback hands over an ad id or an error text.
 */
package com.quavafen.ad;

import static com.gardetor.blackcard.AppTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.View;

import com.gardetor.blackcard.*;
import com.quavafen.stub.BackendStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LoanAdManagerTest {
    // The app is version 1 on channel 1001 and the device in 320500; each of these ads fails one rule.
    private static final String FAILING = "'no ad', {id:1,channel:1001,min_version_code:2},"
            + "{id:2,channel:1001,min_version_code:2,max_version_code:3},"
            + "{id:3,channel:9999,cityids:\"['330000']\",end_time:'2999-01-01 00:00:00'},"
            + "{id:4,channel:1001,cityids:\"['320100']\"}, {id:5,channel:1002},"
            + "{id:6,channel:1001,start_time:'2999-01-01 00:00:00'}, {id:7,channel:1001,end_time:'2000-01-01 00:00:00'}";
    private static final String VALID = ",{id:8,channel:1001,min_version_code:1,max_version_code:1,"
            + "cityids:\"['320000']\",start_time:'2000-01-01 00:00:00'}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendStub backend;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // Copying the top-level files keeps writes to ads.json out of the shared data folder.
        for (File file : new File("stubs/backend/data").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(data, file.getName()).toPath());
            }
        }
        System.setProperty("blackcard.city", "320500,苏州");
        backend = startBackend(data);
    }

    @After
    public void tearDown() {
        System.clearProperty("blackcard.city");
        backend.stop();
    }

    private Object requestAd(String ads) throws Exception {
        // Unquoted keys and single-quoted strings are accepted because BackendStub parses the file
        // with org.json's lenient JSONObject.
        Files.write(new File(data, "ads.json").toPath(), ("{adlist:[" + ads + "]}").getBytes("UTF-8"));
        // A one-element array lets the anonymous callback hand its result out, since a captured
        // local must be effectively final.
        Object[] result = {null};
        LoanAdManager.getInstance().requestAd(new AdCallback() {
            @Override
            public void onAdLoaded(AdItem item) {
                result[0] = item.getId();
            }

            @Override
            public void onAdFailed(String error) {
                result[0] = error;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void firstAdPassingVersionCityChannelAndTimeWins() throws Exception {
        // None of FAILING's entries qualifies, so the error text comes back.
        assertEquals("parse acme ad error", requestAd(FAILING));
        // With no valid ad the splash shows none and closes after 3 s.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> backend.lastBody("loan_utils", 7) != null);
        // The waits are measured from start, so time already spent waiting for the ad request
        // counts. At 2.5 s the jump button is still hidden, and by 3.2 s the launch fragment is
        // gone.
        idleFor(start + 2500 - SystemClock.uptimeMillis());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_jump).getVisibility());
        idleFor(start + 3200 - SystemClock.uptimeMillis());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fl_launch));

        // Appended after the seven failing ads, id 8 is the first to pass every rule.
        assertEquals(8L, requestAd(FAILING + VALID));
        // An unknown city passes every city list.
        System.clearProperty("blackcard.city");
        // Without a city, ad 3 comes earlier in the list than ad 8 and is expected to win, so its
        // city list is the only rule it fails here.
        assertEquals(3L, requestAd(FAILING + VALID));
    }
}
