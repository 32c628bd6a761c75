/*
 * Drives LoginActivity under Robolectric against a local BackendStub HTTP server that setUp starts
 * and tearDown stops for every test. Tests fill fields by id and click, then poll with
 * AppTestSupport.waitFor for a toast, a body the server recorded (lastBody), or the activity
 * finishing, because replies arrive from other threads. signIn requests a code, reads it from the
 * server's memory and submits it, so no SMS is needed there. receiveSms covers the SMS path on its
 * own by broadcasting a hand-built PDU. The phones ending in 2 to 6 select card records whose
 * states the inline comments name.
 */
package com.quavafen.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardetor.blackcard.AppTestSupport;
import com.gardetor.blackcard.MainActivity;
import com.gardetor.blackcard.R;
import com.gardetor.blackcard.util.GuideUtils;
import com.quavafen.account.controller.AccountController;
import com.quavafen.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Used to read strings, grant permissions, pop started-activity intents and send the SMS
     * broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // The tests depend on this server's in-memory state: stored codes, per-phone send times,
        // signed-in phones and the last body per service and funid.
        backend = AppTestSupport.startBackend();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }

    @After
    public void tearDown() {
        // BackendStub.stop does nothing once its server is null, so an earlier stop inside
        // wrongCodeAndNetworkFailureShowTheirTexts does not break this call.
        backend.stop();
    }

    @Test
    public void codeRequestCountsDownThenAsksForAVoiceCode() throws Exception {
        LoginActivity a = open(null);
        VerifyCodeButton button = a.findViewById(R.id.get_verify);
        button.performClick();
        // An empty phone and then a 10-digit one are both turned away with their toasts. The null
        // lastBody below shows that neither reached account_service funid 1, so the input checks
        // run before any request.
        assertToast(R.string.toast_phone_empty);
        type(a, R.id.phone, "1380000000");
        button.performClick();
        assertToast(R.string.toast_phone_invalid);
        assertNull(backend.lastBody("account_service", 1));

        // Eleven digits starting with 1 match BackendStub's PHONE pattern, so the server stores a
        // code and answers status 1.
        type(a, R.id.phone, "13800000001");
        button.performClick();
        // The button is disabled at once, before the reply arrives.
        assertFalse(button.isEnabled());
        AppTestSupport.waitFor(() -> text(R.string.al).equals(ShadowToast.getTextOfLatestToast()));
        // The countdown label starts from 60 through the verify_countdown format.
        assertEquals(a.getString(R.string.verify_countdown, 60), button.getText().toString());
        assertEquals(1, backend.lastBody("account_service", 1).getInt("mode"));
        // Only the main looper's clock moves by 61 s, one second past the countdown, which
        // re-enables the button while real time has barely moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        // The stand-in refuses the same phone within 60 s (real time); the reset shows the voice label.
        button.performClick();
        AppTestSupport.waitFor(() -> text(R.string.ak).equals(ShadowToast.getTextOfLatestToast()));
        // The repeated request goes out with mode 3. BackendStub accepts only modes 1 and 3 and
        // answers 400 to any other.
        assertEquals(3, backend.lastBody("account_service", 1).getInt("mode"));
        assertEquals(text(R.string.ad), button.getText().toString());
        // A new phone has no send time on the server, so it passes the 60 s rule. The wait skips
        // any ProgressDialog still up and then expects a plain alert whose message names the
        // number.
        type(a, R.id.phone, "13800000009");
        button.performClick();
        AppTestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("13800000009"));
    }

    @Test
    public void signInFromAMustLoginRowCompletesAndLaunchesTheRow() throws Exception {
        // Marks the first-launch guide as seen so MainActivity opens straight on its rows.
        GuideUtils.setGuideShown(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        // The rows come from a network reply, so the wait repeats the text search until "借款记录"
        // appears.
        AppTestSupport.waitFor(() -> {
            main.getWindow().getDecorView().findViewsWithText(rows, "借款记录", View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });
        ((View) rows.get(0).getParent()).performClick();
        // LoginActivity is opened with the row's own start intent, so whatever the row put in it
        // reaches the sign-in screen.
        LoginActivity a = open(shadowOf(app).getNextStartedActivity());
        signIn(a, "13800000001");
        AppTestSupport.waitFor(a::isFinishing);
        assertTrue(AccountController.getInstance().isLogin());
        // After the login screen finishes, the next intent in the queue is the one the row wanted.
        Intent target = shadowOf(app).getNextStartedActivity();
        // The row's own page (the card page would come as a new task).
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(0, target.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void cardAndOrderDecideTheSignIn() throws Exception {
        LoginActivity a = open(null);
        signIn(a, "13800000002"); // card 0, order 2
        AppTestSupport.waitFor(a::isFinishing);
        assertTrue(AccountController.getInstance().isLogin());
        // Card 0 with order 2 signs in and starts nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Resets the login flag so the next LoginActivity does not start signed in.
        AccountController.getInstance().setLoginState(false);
        a = open(null);
        signIn(a, "13800000003"); // card 0, order 0
        AppTestSupport.waitFor(a::isFinishing);
        // Card 0 with order 0 finishes the screen and opens the card page, funid 23, which
        // BackendStub serves as card.html.
        assertTrue(cardPageOpened());
        a = open(null);
        signIn(a, "13800000004"); // no card
        // With no card entry BackendStub answers card_status -1. The card page opens, but the
        // screen stays and the account stays signed out.
        AppTestSupport.waitFor(this::cardPageOpened);
        assertFalse(a.isFinishing());
        assertFalse(AccountController.getInstance().isLogin());
        a = open(null);
        signIn(a, "13800000005"); // card 0, no order yet: the screen stays
        // lastBody keeps only the last body per service and funid, so checking for card_id 105
        // tells this phone's order request apart from those the earlier phones left. BackendStub
        // answers a card without order_status with no galaxyCardOrder, and the screen is expected
        // to stay once the dialog closes.
        AppTestSupport.waitFor(() -> backend.lastBody("galaxy_service", 2).getInt("card_id") == 105
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        a = open(null);
        // BackendStub adds card_info only when the card entry has a card_id, so this reply holds
        // card_status alone, and the sign-in is expected to finish anyway.
        signIn(a, "13800000006"); // card 1 without its info
        AppTestSupport.waitFor(a::isFinishing);
        assertTrue(AccountController.getInstance().isLogin());
    }

    @Test
    public void wrongCodeAndNetworkFailureShowTheirTexts() throws Exception {
        LoginActivity a = open(null);
        type(a, R.id.phone, "13800000001");
        // No code was requested for this phone, so BackendStub finds none and answers status 1,
        // which is expected to show R.string.a_.
        type(a, R.id.verify, "000000");
        a.findViewById(R.id.login).performClick();
        AppTestSupport.waitFor(() -> text(R.string.a_).equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the next attempt fails at the network level, so R.string.a9 is
        // expected, with the dialog closed and the screen kept.
        backend.stop();
        a.findViewById(R.id.login).performClick();
        AppTestSupport.waitFor(() -> text(R.string.a9).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void onlyAnSmsOfTheServiceFillsTheCode() throws Exception {
        LoginActivity a = open(null);
        // The first message carries the 【黑卡】 tag and is expected to fill the field. The second has
        // digits but no tag, so the field must keep 123456.
        receiveSms("【黑卡】您的验证码是123456，5分钟内有效。");
        receiveSms("您的快递 4321 已签收");
        assertEquals("123456", ((EditText) a.findViewById(R.id.verify)).getText().toString());
        // parseVerifyCode is expected to take the digits after 验证码 rather than the phone number
        // before them. It should give null for a tagged text with no code, even though that text
        // holds the digit 5.
        assertEquals("5678", AccountUtils.parseVerifyCode("【黑卡】手机13800000001的验证码5678"));
        assertNull(AccountUtils.parseVerifyCode("【黑卡】5分钟内有效"));
    }

    @Test
    public void inputChecksToastOnlyWhatTheirFlagsAsk() {
        // A blank phone with the fifth flag on gives the phone-empty toast.
        assertFalse(AccountUtils.checkInput(app, true, "1", false, true, " ", null));
        assertToast(R.string.toast_phone_empty);
        // Twelve digits, a leading 2 and a letter each fail the phone format.
        for (String bad : new String[]{"138000000011", "23800000000", "1380000000a"}) {
            assertFalse(AccountUtils.checkInput(app, false, null, false, true, bad, null));
            assertToast(R.string.toast_phone_invalid);
        }
        // A valid phone passes, so the blank code under the first flag gives the code-empty toast.
        assertFalse(AccountUtils.checkInput(app, true, " ", false, true, "13800000001", null));
        assertToast(R.string.toast_code_empty);
        // Clearing the toast log lets the final count cover only the two calls that follow.
        ShadowToast.reset();
        // With every check flag off, even "x" passes.
        assertTrue(AccountUtils.checkInput(app, false, null, false, false, "x", null));
        // The fourth flag with an empty last argument fails without any toast.
        assertFalse(AccountUtils.checkInput(app, false, null, true, false, null, ""));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void protocolLinksOpenTheirPagesAndTheLogoGivesWayToTheKeyboard() throws Exception {
        LoginActivity a = open(null);
        TextView protocol = a.findViewById(R.id.protocol);
        Spanned text = (Spanned) protocol.getText();
        // The protocol text holds URLSpans. The first two are expected to open funid 24 and 25,
        // which BackendStub serves as protocol.html and agreement.html.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(protocol);
            assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("funid=" + (24 + i) + "&isapp=1"));
        }
        // Each link click also posts a loan_service funid 1000 log on its own request, so arrival
        // order varies. The functionid values are sorted before being compared with R.string.ah
        // followed by R.string.ag.
        AppTestSupport.waitFor(() -> backend.logs().size() == 2);
        assertEquals(text(R.string.ah) + text(R.string.ag), backend.logs().stream().map(o -> o.optString("functionid"))
                .sorted().collect(Collectors.joining()));

        // A keyboard leaves the window taller than its visible frame.
        View decor = a.getWindow().getDecorView();
        View logo = a.findViewById(R.id.iv_logo);
        int height = decor.getHeight();
        // Doubling the decor height gives the taller-than-visible state that the logo check looks
        // for.
        decor.layout(0, 0, decor.getWidth(), height * 2);
        // Firing the global-layout listeners directly runs the activity's check now, without
        // waiting for a layout pass.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, logo.getVisibility());
        // Restoring the height and firing again brings the logo back.
        decor.layout(0, 0, decor.getWidth(), height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A null intent gives it
     * a default one.
     */
    private LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The code is read from BackendStub's map once the request has stored it, so no SMS is
     * involved. The login reply is still pending when this returns, which is why callers wait
     * afterwards.
     */
    private void signIn(LoginActivity a, String phone) throws Exception {
        type(a, R.id.phone, phone);
        a.findViewById(R.id.get_verify).performClick();
        AppTestSupport.waitFor(() -> backend.verifyCodeOf(phone) != null);
        type(a, R.id.verify, backend.verifyCodeOf(phone));
        a.findViewById(R.id.login).performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call looks at the next one.
     * Inside waitFor this keeps pulling until the card page, funid 23, turns up.
     */
    private boolean cardPageOpened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && intent.getDataString().endsWith("funid=23&isapp=1");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return app.getString(id);
    }

    private void assertToast(int id) {
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    /** Delivers a 3GPP SMS-DELIVER PDU (UCS-2 text) from a short sender number. */
    private void receiveSms(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character here, and the length byte counts those bytes. The
        // 24-character first message in onlyAnSmsOfTheServiceFillsTheCode becomes 48 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        // no SMSC, SMS-DELIVER, 4-digit sender "1069" (semi-octets), PID 0, DCS UCS-2, time stamp, length
        pdu.write(new byte[]{0, 4, 4, (byte) 0x81, 0x01, (byte) 0x96, 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length});
        pdu.write(text);
        // The pdus array and the 3gpp format are the extras an SMS_RECEIVED broadcast carries, so
        // a receiver using the platform's PDU parsing can read this one.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
