/*
 * Shows a guide page in a WebView with a JavaScript bridge named "Platform", and falls back to a
 * static layout when loading fails. The WebViewClient sets loadFailed on a resource or SSL error.
 * When progress reaches 100, the WebChromeClient uses that flag to choose between the fallback and
 * the web view. Both buttons leave fullscreen: one records a click and starts login, the other
 * logs out any user and marks the guide as shown. onResume enters fullscreen and, on the first
 * page only, runs the page's refreshPage script once; onPause leaves fullscreen.
 */
package com.gardetor.blackcard.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.gardetor.blackcard.R;
import com.gardetor.blackcard.util.GuideUtils;
import com.quavafen.account.controller.AccountController;
import com.quavafen.statistics.StatisticsManager;
import com.quavafen.switcher.SwitchHelper;
import com.quavafen.util.net.NetworkUtils;
import com.quavafen.webview.appinterface.WebAppInterface;
import com.quavafen.webview.appinterface.WebViewInterfaceUtils;

public class GuideFragment extends Fragment implements View.OnClickListener{
    public static final String ACTION_SHOW_GUIDE = "show_guide_page_action";
    public static final String FIRST_PAGE_KEY = "first_page";
    public static final String JS_REFRESH_PAGE = "javascript:refreshPage()";
    /**
     * Set from FIRST_PAGE_KEY in setArguments and cleared by the first onResume that sees it, so
     * the refresh script runs once per argument set.
     */
    private boolean firstPage;
    private WebView webView;
    private WebAppInterface appInterface;
    private CheckBox switchBox;
    private String guideUrl;
    /**
     * Only ever set to true in this class, so once a load fails every later load in this view also
     * ends on the fallback.
     */
    private boolean loadFailed;

    private RelativeLayout defaultLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b9, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        switchBox = (CheckBox) view.findViewById(R.id.cb_switch);
        defaultLayout = (RelativeLayout) view.findViewById(R.id.rl_default);
        view.findViewById(R.id.tv_apply).setOnClickListener(this);
        view.findViewById(R.id.tv_master).setOnClickListener(this);
        initWebView();
        return view;
    }

    private void initWebView() {
        appInterface = new WebAppInterface(getActivity());
        appInterface.setWebView(webView);
        appInterface.setContainer(this);
        webView.addJavascriptInterface(appInterface, "Platform");
        WebViewInterfaceUtils.setFullFunctionForWebView(getActivity(), webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only records the failure; the views are swapped later, when progress reaches
                // 100.
                loadFailed = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the page that has the certificate error. The flag then makes
                // the 100 percent callback show the fallback.
                handler.cancel();
                loadFailed = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final progress callback swaps views. For earlier values, a device with
                // no network is marked failed, so the end of the load shows the fallback.
                if (newProgress >= 100) {
                    if(loadFailed){
                        showFallbackPage();
                    }else {
                        showWebPage();
                    }
                } else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    loadFailed = true;
                }
            }
        });
        // The check box is bound only when SwitchHelper reports the switch as enabled; otherwise
        // it stays as inflated.
        if (SwitchHelper.isSwitchEnabled()) {
            SwitchHelper.bindSwitch(switchBox);
        }
        // Built from whatever base URL NetSetting holds when the view is created, with a fixed
        // path and query appended.
        guideUrl = com.quavafen.base.net.NetSetting.getBaseUrl() + "frontend_blackcard_service/common?appid=3&funid=22&isapp=1";
        webView.loadUrl(guideUrl);
    }

    /**
     * Hides the web view and shows the default layout. showWebPage does the reverse, so exactly
     * one of the two is visible after either call.
     */
    public void showFallbackPage(){
        webView.setVisibility(View.GONE);
        defaultLayout.setVisibility(View.VISIBLE);
    }

    public void showWebPage(){
        webView.setVisibility(View.VISIBLE);
        defaultLayout.setVisibility(View.GONE);
    }

    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            firstPage = args.getBoolean(FIRST_PAGE_KEY, false);
        }
    }

    private void enterFullscreen() {
        // Works on the host activity's window, so it needs getActivity() to be non-null; it is
        // called only from onResume.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void exitFullscreen() {
        // Masks FLAG_FULLSCREEN out of the window attributes and also clears
        // FLAG_LAYOUT_NO_LIMITS.
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onClick(View v) {
        // Whichever case runs, fullscreen is left afterwards; a click on any other view just
        // leaves fullscreen.
        switch (v.getId()){
            case R.id.tv_master:
                StatisticsManager.getInstance().doStatistics(null, "blackcard_app_startpage", "click", "default_member", -1);
                AccountController.getInstance().gotoLogin();
                break;
            case R.id.tv_apply:
                // A signed-in user is logged out before the guide is marked shown, so applying
                // always starts without an account.
                if(AccountController.getInstance().getUserInfo() != null){
                    AccountController.getInstance().logout();
                }
                StatisticsManager.getInstance().doStatistics(null, "blackcard_app_startpage", "click", "default_online_apply", -1);
                GuideUtils.setGuideShown(getContext(), true);
                break;
        }
        exitFullscreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        exitFullscreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        enterFullscreen();
        // Runs the page's refresh script on the first resume and then clears the flag, so later
        // resumes skip it.
        if (firstPage) {
            loadScript(JS_REFRESH_PAGE);
            firstPage = false;
        }
    }

    private void loadScript(String scriptSrc) {
        try {
            // A null or blank script is skipped, as is a call made before the view exists, and any
            // exception from loadUrl is ignored.
            if (webView != null && scriptSrc != null && !TextUtils.isEmpty(scriptSrc.trim())) {
                webView.loadUrl(scriptSrc);
            }
        } catch (Exception e) {

        }
    }


}
