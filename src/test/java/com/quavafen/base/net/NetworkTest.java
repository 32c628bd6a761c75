/*
 * Exercises the shared request layer through two clients against BackendStub. One call checks the
 * base parameters added to a posted body and that the JSON reply reaches the Listener. The other
 * checks that a 404 reaches the ErrorListener and that NetErrorHandler turns errors into toasts.
 * The callbacks store into fields that waitFor polls, since replies come back on other threads.
 */
package com.quavafen.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gardetor.blackcard.AppTestSupport;
import com.gardetor.blackcard.card.order.GalaxyOrderManager;
import com.gardetor.blackcard.fragment.loanservice.LoanServiceClient;
import com.quavafen.config.AppConfig;
import com.quavafen.stub.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private BackendStub backend;
    /**
     * Set from the callbacks. JUnit builds a new instance per test, so both fields start null each
     * time.
     */
    private JSONObject answer;
    private VolleyError error;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void requestCarriesBaseParamsAndItsAnswerReachesTheListener() throws Exception {
        // Passes no ErrorListener, so only the success path is observed.
        LoanServiceClient.getInstance().requestLoanData(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                answer = response;
            }
        }, null);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer != null;
            }
        });
        // lastBody returns the body as the app posted it. Type 9 is what BackendStub routes to
        // loan.json, hence the "loan" object in the answer.
        JSONObject body = backend.lastBody("loan_service", 58);
        assertEquals(9, body.getInt("type"));
        assertEquals(AppConfig.CHANNEL, body.getInt("channel"));
        assertEquals(1, body.getInt("version_code"));
        assertNotNull(answer.getJSONObject("loan"));
    }

    @Test
    public void errorAnswerReachesTheErrorListenerAndItsTextIsShown() throws Exception {
        // Card id 999 is expected to match no entry, so BackendStub answers 404 with the message
        // "订单不存在".
        GalaxyOrderManager.getInstance().requestGalaxyOrder(999, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                error = e;
            }
        });
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error != null;
            }
        });
        assertEquals(404, error.networkResponse.statusCode);
        // showError is expected to take the message field of the error body as its toast.
        NetErrorHandler.showError(RuntimeEnvironment.getApplication(), error);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        // Without a text of its own, the error falls back to the given default or the network text.
        NetErrorHandler.showErrorWithDefault(RuntimeEnvironment.getApplication(), new VolleyError(), "默认");
        assertEquals("默认", ShadowToast.getTextOfLatestToast());
        NetErrorHandler.showError(RuntimeEnvironment.getApplication(), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络"));
    }
}
