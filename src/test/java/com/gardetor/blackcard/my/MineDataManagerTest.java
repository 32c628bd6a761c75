/*
 * Checks MineDataManager's cache replay against a fresh BackendStub. The callback flattens each
 * answer into one string, made of the item count, the second item's name and must_login flag, and
 * then the HTML, or else the error text, so two loads can be compared whole. The cases run in
 * order: an empty cache, a cache of the wrong JSON type, and a replay after fetchIconsAlt.
 */
package com.gardetor.blackcard.my;

import static com.gardetor.blackcard.AppTestSupport.*;
import static org.junit.Assert.*;

import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.stub.BackendStub;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MineDataManagerTest {
    private BackendStub backend;
    private String text;
    private final MineDataManager.DataCallback callback = new MineDataManager.DataCallback() {
        @Override
        public void onLoaded(ArrayList<ServiceItemInfo> items, String html) {
            text = items.size() + items.get(1).getName() + items.get(1).getMustLogin() + html;
        }

        @Override
        public void onError(String error) {
            text = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void cacheReplaysTheLastFetchOrTellsWhatIsWrong() throws Exception {
        MineDataManager manager = MineDataManager.getInstance();
        manager.loadCachedIcons(callback);
        // With nothing cached, the error text passed is the string "null".
        assertEquals("null", text);
        RuntimeEnvironment.getApplication().getSharedPreferences("mine", 0).edit().putString("cache", "[]").commit();
        manager.loadCachedIcons(callback);
        // An array where an object is expected fails with the JSON parser's exception text.
        assertTrue(text, text.startsWith("org.json.JSONException: Value [] of type org.json.JSONArray"));

        text = null;
        manager.fetchIconsAlt(callback);
        waitFor(() -> text != null);
        String fetched = text;
        // The fetch gives 3 items, the second named 借款记录 with must_login true, followed by HTML.
        assertTrue(fetched, fetched.startsWith("3借款记录true<html>"));
        manager.loadCachedIcons(callback);
        assertEquals(fetched, text);
    }
}
