/*
 * Runs a login screen where the user enters a phone number and an SMS code. Button taps call
 * AccountController, whose results come back as messages to one main-looper Handler registered
 * under three keys. That Handler shows or dismisses the loading dialog, resets the code button,
 * and on a successful login message calls handleLogin. handleLogin keeps the pending argument and
 * fetches loan info; the card status in that reply either completes login, requests a galaxy order
 * whose status decides the next step, or opens the card page. Incoming SMS fill the code field,
 * and onDestroy unregisters the Handler and drops the listeners.
 */
package com.quavafen.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.log.LogUtils;
import com.gardetor.blackcard.R;
import com.gardetor.blackcard.card.order.GalaxyOrderManager;
import com.gardetor.blackcard.helper.CardPageHelper;
import com.gardetor.blackcard.helper.LoadingDialogHelper;
import com.gardetor.blackcard.my.MineDataManager;
import com.quavafen.account.controller.AccountConsts;
import com.quavafen.account.controller.AccountController;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavafen.base.activity.SmsReceiveActivity;
import com.quavafen.base.net.NetErrorHandler;
import com.quavafen.launch.LaunchHelper;
import com.quavafen.statistics.StatisticsManager;
import com.quavafen.util.DisplayUtils;
import com.quavafen.util.PhoneUtils;

import org.json.JSONObject;

/**
 * 登录界面
 * 
 * 
 */
public class LoginActivity extends SmsReceiveActivity implements View.OnClickListener {
    /**
     * Countdown button for the SMS code; when its timer ends, onTimeEnd switches the next request
     * to voice mode.
     */
    private VerifyCodeButton verifyCodeButton;
    private EditText phoneInput;
    private EditText verifyCodeInput;
    private TextView voiceTipsView;
    private Button loginButton;
    private ImageView logoView;

    /**
     * Posts to the main looper, so every message is handled on the UI thread; it is registered in
     * initHandler and removed and nulled in onDestroy.
     */
    private Handler handler;
    /**
     * Object from the login-success message, kept until the loan-info or order reply arrives; it
     * is launched only when it is a non-empty String.
     */
    private Object pendingArg;
    /**
     * Becomes true the first time the countdown ends and is never cleared here, so from then on
     * requests use mode 3 and the reset text is R.string.ad.
     */
    private boolean voiceCodeRequested = false;

    /**
     * The three network callbacks are built in initListeners; handleLogin requires all three to be
     * non-null, and onDestroy nulls them so a late login message only logs.
     */
    private Response.Listener<JSONObject> successListener;
    private Response.Listener<JSONObject> orderListener;
    private Response.ErrorListener errorListener;

    private View.OnFocusChangeListener focusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1);

        // Views are looked up first so that the handler and listeners created next find their
        // fields set when they fire.
        initViews();
        initHandler();
        initListeners();
    }

    private void initListeners() {
        // Shared by the loan-info fetch and the order request: it logs, shows a toast, dismisses
        // the dialog and leaves the screen open for another try.
        this.errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.printError(error.getMessage());
                Toast.makeText(LoginActivity.this, "登录失败，请稍候重试", Toast.LENGTH_SHORT).show();
                LoadingDialogHelper.dismiss(LoginActivity.this);
            }
        };

        this.successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                int cardStatus = response.optInt("card_status");
                // card_info is read for every status except -1; without it the id is -1. A missing
                // card_status reads as 0 and takes the order branch.
                JSONObject cardInfo = response.optJSONObject("card_info");
                int cardId = cardStatus != -1 && cardInfo != null ? cardInfo.optInt("id") : -1;
                // Status 1 means login is done: dismiss the dialog, launch the pending target,
                // mark the user logged in and close. Status 0 keeps the dialog up while the order
                // request runs, and orderListener dismisses it. Any other value, such as -1, opens
                // the card page without finishing this activity.
                if (cardStatus == 1) {
                    LoadingDialogHelper.dismiss(LoginActivity.this);
                    if (pendingArg instanceof String && !TextUtils.isEmpty((CharSequence)pendingArg)) {
                        LaunchHelper.launch(getApplicationContext(), (String) pendingArg);
                    }
                    AccountController.getInstance().setLoginState(true);
                    finish();
                } else if (cardStatus == 0) {
                    // cardId is -1 here when the reply has no card_info object.
                    GalaxyOrderManager.getInstance().requestGalaxyOrder(cardId,
                            orderListener, errorListener);
                } else {
                    LoadingDialogHelper.dismiss(LoginActivity.this);
                    CardPageHelper.open(getApplicationContext(), true);
                }
            }
        };

        this.orderListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.printJson(response);
                // The dialog is dismissed before the order status is read, so every order reply
                // clears it whichever branch follows.
                LoadingDialogHelper.dismiss(LoginActivity.this);

                JSONObject orderJson = response.optJSONObject("galaxyCardOrder");
                int orderStatus = orderJson != null ? orderJson.optInt("order_status") : -1;
                // Order status 2 completes login and status 0 opens the card page and closes this
                // screen. Any other status, or no order, only clears the dialog and keeps this screen.
                if (orderStatus == 2) {
                    // 如果通过银河申请成功，执行刚才用户点击的操作
                    if (pendingArg instanceof String && !TextUtils.isEmpty((CharSequence)pendingArg)) {
                        LaunchHelper.launch(LoginActivity.this, (String) pendingArg);
                    }
                    AccountController.getInstance().setLoginState(true);
                    finish();
                } else if (orderStatus == 0) {
                    CardPageHelper.open(getApplicationContext(), true);
                    finish();
                }
            }
        };

        // Compares the root view height with the bottom of the visible frame. For example, a root
        // of 1920 with a visible bottom of 1200 gives a gap of 720; that is larger than a
        // navigation bar of 126, so the logo is hidden. When the keyboard closes, the gap drops
        // back to at most the bar height and the logo returns.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Despite its name, this value is the height hidden below the visible frame, not
                // the screen height.
                int screenHeight = decorView.getRootView().getHeight() - r.bottom;
                // 软键盘弹出时隐藏 logo
                if (screenHeight <= DisplayUtils.getNavigationBarHeight(LoginActivity.this)) {
                    logoView.setVisibility(View.VISIBLE);
                } else {
                    logoView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone);
        verifyCodeInput = (EditText) findViewById(R.id.verify);
        loginButton = (Button) findViewById(R.id.login);
        voiceTipsView = (TextView) findViewById(R.id.voice_tips);
        verifyCodeButton = (VerifyCodeButton) findViewById(R.id.get_verify);
        // When the countdown ends, later code requests switch to voice mode and the voice tips
        // view appears.
        verifyCodeButton.setTimeListener(new VerifyCodeButton.TimeListener() {
            @Override
            public void onTimeEnd() {
                voiceCodeRequested = true;
                if (voiceTipsView != null) {
                    voiceTipsView.setVisibility(View.VISIBLE);
                }
            }
        });
        logoView = (ImageView) findViewById(R.id.iv_logo);

        findViewById(R.id.iv_back).setOnClickListener(this);
        loginButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);

        initProtocolText();
    }

    /**
     * Formats R.string.ai with R.string.au, finds the two link texts in the result, and covers
     * each with a click span and a colour span. Each link text is expected to occur in the
     * formatted string, and only its first occurrence is marked. LinkMovementMethod is what makes
     * the spans respond to taps.
     */
    private void initProtocolText() {
        TextView protocolTextView = (TextView) findViewById(R.id.protocol);

        String protocolText = getResources().getString(R.string.ai, getResources().getString(R.string.au));
        String link1 = getResources().getString(R.string.ah);
        String link2 = getResources().getString(R.string.ag);

        int index1 = protocolText.indexOf(link1);
        int index2 = protocolText.indexOf(link2);

        SpannableString ss = new SpannableString(protocolText);
        // This is the package's own URLSpan, which opens the URL through AppUtils and passes the
        // link text as the event name.
        ss.setSpan(new URLSpan(AccountConsts.Links.PROTOCOL_URL, link1), index1, index1 + link1.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c0)), index1, index1 + link1.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new URLSpan(AccountConsts.Links.AGREEMENT_URL, link2), index2, index2 + link2.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c0)), index2, index2 + link2.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        protocolTextView.setText(ss);
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onSmsReceived(String sender, String body) {
        // Only messages that AccountUtils recognises are used. A non-blank code is written into
        // the field and the cursor is placed after it.
        if (AccountUtils.isVerifySms(sender, body)) {
            String code = AccountUtils.parseVerifyCode(body);
            if (code != null && !TextUtils.isEmpty(code.trim()) && verifyCodeInput != null) {
                verifyCodeInput.setText(code);
                verifyCodeInput.setSelection(code.length());
            }
        }
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Context context = getApplicationContext();
                // Branches on the message what code: one shows the dialog, the others dismiss it,
                // report errors, start login or handle the verify-code result.
                switch (msg.what) {
                    case 11000:
                        LoadingDialogHelper.show(LoginActivity.this);
                        break;
                    case 11001:
                        int errcode = msg.arg1;
                        // This local shadows the field of the same name; the value reaches the
                        // field only through handleLogin.
                        Object pendingArg = msg.obj;
                        if (errcode == 0) {
                            handleLogin(pendingArg);
                        } else if (errcode == 1) {
                            Toast.makeText(context, R.string.a_, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 11002:
                    case 11005:
                        LoadingDialogHelper.dismiss(LoginActivity.this);
                        NetErrorHandler.showErrorWithDefault(getApplicationContext(), msg.obj, getString(R.string.a9));
                        break;
                    case 11006:
                        LoadingDialogHelper.dismiss(LoginActivity.this);
                        break;
                    case 11026:
                        LoadingDialogHelper.dismiss(LoginActivity.this);
                        // The button is reset before arg1 is examined. Only the arg1 == 1 branch
                        // starts the countdown again afterwards.
                        if (verifyCodeButton != null) {
                            verifyCodeButton.reset(getVerifyButtonText());
                        }
                        int arg1 = msg.arg1;
                        int arg2 = msg.arg2;
                        // arg1 from -4 to -1 share toast R.string.ak. For 1, a dialog appears when
                        // arg2 is 3 and toast R.string.al appears otherwise, then the countdown
                        // starts. Any other value shows R.string.ac.
                        switch (arg1) {
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                                Toast.makeText(getApplicationContext(), R.string.ak, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                if (arg2 == 3) {
                                    // A null obj stays null, so showDialog leaves out the phone
                                    // part.
                                    String msgData = (msg.obj == null) ? null : String.valueOf(msg.obj);
                                    showDialog(msgData);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.al, Toast.LENGTH_SHORT).show();
                                }
                                if (verifyCodeButton != null) {
                                    verifyCodeButton.start();
                                }
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.ac, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    case 11027:
                        LoadingDialogHelper.dismiss(LoginActivity.this);
                        NetErrorHandler.showError(getApplicationContext(), msg.obj);

                        if (verifyCodeButton != null) {
                            verifyCodeButton.reset(getVerifyButtonText());
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The same handler is registered under three keys; the single removeHandler call in
        // onDestroy takes the handler out.
        AccountController manager = AccountController.getInstance();
        manager.addHandler(1, handler);
        manager.addHandler(2, handler);
        manager.addHandler(10, handler);
    }

    /**
     * Stores the argument for successListener and orderListener, then starts the chain of loan
     * info, optional order request, and finish.
     */
    private void handleLogin(Object pendingArg) {
        this.pendingArg = pendingArg;
        if (successListener != null && errorListener != null && orderListener != null) {
            MineDataManager.getInstance().fetchLoanInfo(successListener, errorListener);
        } else {
            LogUtils.printError("监听器为空");
        }
    }

    /**
     * When msg is non-empty it is inserted into R.string.aq, and that result is inserted into
     * R.string.ap. With a null or empty msg, R.string.ap is formatted with an empty string. The
     * dialog has only one button, which closes it.
     */
    private void showDialog(String msg) {
        String phone = "";
        if (msg != null && !TextUtils.isEmpty(msg)) {
            phone = String.format(getString(R.string.aq), msg);
        }
        String message = String.format(getString(R.string.ap), phone);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ar);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.ao, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private String getVerifyButtonText() {
        // R.string.ad applies once the countdown has ended at least once; before that it is
        // R.string.af.
        return voiceCodeRequested ? getString(R.string.ad) : getString(R.string.af);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler first so AccountController posts no more messages to a screen
        // that is being torn down.
        AccountController.getInstance().removeHandler(handler);
        successListener = null;
        orderListener = null;
        errorListener = null;

        handler = null;
        if (verifyCodeButton != null) {
            verifyCodeButton.destroy();
            verifyCodeButton = null;
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getApplicationContext();
        switch (v.getId()) {
            case R.id.get_verify:
                DisplayUtils.hideSoftInput(LoginActivity.this);
                sendVerifyCode();
                break;
            case R.id.login:
                DisplayUtils.hideSoftInput(LoginActivity.this);
                if (phoneInput != null && verifyCodeInput != null) {
                    Editable editable = phoneInput.getEditableText();
                    // A null Editable becomes a null string, which is passed on to checkInput.
                    String phone = editable != null ? editable.toString() : null;
                    editable = verifyCodeInput.getText();
                    String vcode = editable != null ? editable.toString() : null;
                    // The login request and click statistic are sent only when checkInput accepts
                    // the code and phone; the result comes back through the handler.
                    if (AccountUtils.checkInput(context, true, vcode, false, true, phone, phone)) {
                        AccountController.getInstance().login(phone, vcode);
                        StatisticsManager.getInstance().doStatistics(null, "login", "click", "click_login", -1);
                    }
                }
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 发送验证码操作
     */
    private void sendVerifyCode() {
        String phone = phoneInput.getText().toString();

        // 手机号码为空
        if (TextUtils.isEmpty(phone.trim())) {
            AccountUtils.showPhoneEmptyToast(this);
        } else {
            // 校验手机号码格式
            if (PhoneUtils.isPhoneNumber(phone)) {
                LoadingDialogHelper.show(LoginActivity.this);
                // The button stays disabled until a handler message resets it.
                verifyCodeButton.setEnabled(false);
                // 倒计时结束过后改为请求语音验证码
                int mode = voiceCodeRequested ? 3 : 1;
                // Mode is 1 for the first SMS request and 3 after any countdown has finished.
                AccountController.getInstance().requestVerifyCode(phone, mode);
            } else {
                AccountUtils.showPhoneInvalidToast(getApplicationContext());
            }
        }
    }
}
