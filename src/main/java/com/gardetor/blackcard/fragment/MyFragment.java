/*
 * Tab page with a greeting tool bar, a list of service items and an HTML block in a WebView, all
 * fed by MineDataManager. The view first shows cached icons and HTML. refreshData then fetches
 * fresh data when the page becomes visible to the user, or when it resumes while visible. A
 * main-looper handler, registered with AccountController and PushMessageManager, refreshes the
 * data or the greeting on certain messages. onDestroy unregisters that handler and tears down the
 * WebView and its bridge. Tapping a row launches its item, asking for login first when the item
 * requires it.
 */
package com.gardetor.blackcard.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetor.blackcard.R;
import com.gardetor.blackcard.util.TextFormatUtils;
import com.gardetor.blackcard.my.MineDataManager;
import com.gardetor.blackcard.my.MineInfoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.quavafen.account.controller.AccountController;
import com.quavafen.carlife.ServiceItemLauncher;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.push.PushMessageManager;
import com.quavafen.statistics.StatisticsUtils;
import com.quavafen.switcher.SwitchHelper;
import com.quavafen.webview.appinterface.WebAppInterface;
import com.quavafen.webview.appinterface.WebViewInterfaceUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MyFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Crops the image to a circle and uses one placeholder drawable for loading, empty URI and
     * failure.
     */
    private DisplayImageOptions roundedImageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .showImageOnLoading(R.drawable.dy)
            .showImageForEmptyUri(R.drawable.dy)
            .showImageOnFail(R.drawable.dy)
            .displayer(new CircleBitmapDisplayer())
            .build();
    /**
     * Used by the list rows; unlike the circular options it also caches in memory.
     */
    private DisplayImageOptions itemImageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .showImageOnLoading(R.drawable.dn)
            .showImageForEmptyUri(R.drawable.dn)
            .showImageOnFail(R.drawable.dn)
            .build();
    private boolean dataLoaded;
    private CheckBox switchBox;
    private RelativeLayout toolBar;
    private Handler messageHandler;
    private RecyclerView recyclerView;
    private WebView webView;
    private WebAppInterface appInterface;
    /**
     * Replaced as a whole by each data callback. The adapter reads this field directly, so a null
     * list shows zero rows.
     */
    private ArrayList<ServiceItemInfo> serviceItems;

    /**
     * Stores the item and position under the keys BaseFragment.onCreate reads back; a fragment
     * built any other way starts with no service item.
     */
    public static MyFragment newInstance(ServiceItemInfo serviceItem, int position) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SERVICE, serviceItem);
        args.putInt(EXTRA_POSITION, position);

        MyFragment fragment = new MyFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ba, container, false);
        switchBox = (CheckBox) rootView.findViewById(R.id.cb_switch);
        toolBar = (RelativeLayout) rootView.findViewById(R.id.tool_bar);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Anonymous adapter with one view type that reads serviceItems on every call and keeps no
        // copy of its own.
        recyclerView.setAdapter(new RecyclerView.Adapter(){

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindServiceHolder((ServiceViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createServiceHolder(parent, viewType);
            }

            public ServiceViewHolder createServiceHolder(ViewGroup parent, int viewType) {
                return new ServiceViewHolder(getActivity().getLayoutInflater().inflate(R.layout.bk, parent, false));
            }

            public void bindServiceHolder(ServiceViewHolder holder, int position) {
                holder.bind(serviceItems.get(position));
                // The last row hides its underline. bind shows the underline again for every
                // non-null item, so a recycled holder gets it back when bound to an earlier
                // position.
                if (position == getItemCount() - 1) {
                    holder.hideUnderline();
                }
            }

            @Override
            public int getItemCount() {
                return serviceItems != null ? serviceItems.size() : 0;
            }
        });
        // Sets the greeting before any data arrives; it does nothing unless the fragment is added.
        ensureAttached();
        initWebView();
        // Cached icons and HTML fill the list and web view when delivered; refreshData later
        // replaces them with fetched data.
        MineDataManager.getInstance().loadCachedIcons(new MineDataManager.DataCallback() {
            @Override
            public void onLoaded(ArrayList<ServiceItemInfo> serviceItems, String html) {
                MyFragment.this.serviceItems = serviceItems;
                loadHtml(html);
                notifyDataChanged();
            }

            @Override
            public void onError(String error) {

            }
        });
        // The check box is bound only when SwitchHelper reports the switch as enabled.
        if(SwitchHelper.isSwitchEnabled()){
            SwitchHelper.bindSwitch(switchBox);
        }
        initListeners();
        // Registered after the views exist, because its messages lead to refreshData and
        // updateGreeting, which touch them.
        initMessageHandler();
        return rootView;
    }

    private void initListeners() {
        toolBar.setOnClickListener(this);
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        appInterface = new WebAppInterface(getActivity());
        appInterface.setWebView(webView);
        webView.addJavascriptInterface(appInterface, "Platform");
        WebViewInterfaceUtils.setFullFunctionForWebView(getActivity(), webView);
        // JavaScript is enabled explicitly after the shared WebView setup.
        webSettings.setJavaScriptEnabled(true);

    }

    private void loadHtml(String html) {
        // Loads the HTML as text/html in UTF-8 with no base URL and no history URL.
        webView.loadDataWithBaseURL(null,html,"text/html", "utf-8",null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fetches fresh data each time this page becomes visible to the user.
        if(isVisibleToUser) {
            refreshData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visibility check stops a hidden page from fetching on resume; only the visible page
        // refreshes.
        if(getUserVisibleHint()) {
            refreshData();
        }
    }

    private void refreshData() {
        // The list is stored at once, but the adapter and web view are updated through
        // runOnUiThread. With no activity the UI update is skipped, and the new list is still used
        // at the next bind.
        MineDataManager.getInstance().fetchIconsAlt(new MineDataManager.DataCallback() {

            @Override
            public void onLoaded(ArrayList<ServiceItemInfo> serviceItems, final String html) {
                MyFragment.this.serviceItems = serviceItems;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            notifyDataChanged();
                            loadHtml(html);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void initMessageHandler() {
        // One handler serves every view of this fragment; a recreated view keeps it.
        if (messageHandler != null) {
            return;
        }
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // 11001 fetches the data again, and 11024 redraws the greeting if the fragment is
                // added.
                switch (msg.what) {
                    case 11001:
                        refreshData();
                        break;
                    case 11024:
                        ensureAttached();
                        break;
                    case 61000:
                        if(getActivity() != null){

                        }
                        break;
                }
            }
        };
        // The same handler is registered under keys 1 and 9 and with the push manager; onDestroy
        // removes it from both managers before dropping it.
        AccountController.getInstance().addHandler(1, messageHandler);
        AccountController.getInstance().addHandler(9, messageHandler);
        PushMessageManager.getInstance(getContext()).addHandler(messageHandler);
    }

    private void ensureAttached() {
        // Guards updateGreeting, which needs getResources() and the tool bar, so a message that
        // arrives while the fragment is detached is dropped.
        if (!isAdded()) {
            return;
        }
        updateGreeting();
    }

    private void notifyDataChanged() {
        // Skips the notify when the fragment is not added.
        if (!isAdded()) {
            return;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps later account or push messages from reaching a fragment whose
        // views are being torn down.
        AccountController.getInstance().removeHandler(messageHandler);
        MineDataManager.getInstance().release();
        PushMessageManager.getInstance(getContext()).removeHandler(messageHandler);
        messageHandler = null;
        // The WebView and the bridge are each destroyed and then nulled, so a second pass skips
        // them.
        if (webView != null) {
            WebViewInterfaceUtils.destroyWebView(webView);
            webView = null;
        }
        if (appInterface != null) {
            appInterface.destory();
            appInterface = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_bar:
                openMineInfo();
                break;
        }
    }

    public void updateGreeting(){
        Calendar instance = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23. Hours 18 to 23 choose the e8 background and hours 0 to 17
        // choose e7, while getGreeting picks its own text from the same hour.
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int bgId;
        if(hour >= 18){
            bgId = R.drawable.e8;
        }else {
            bgId = R.drawable.e7;
        }
        toolBar.setBackgroundResource(bgId);
        StringBuilder builder = new StringBuilder(TextFormatUtils.getGreeting(hour));
        // The suffix depends only on whether AccountController holds user info.
        if(AccountController.getInstance().getUserInfo() != null){
            builder.append(getResources().getString(R.string.co));
        }else {
            builder.append(getResources().getString(R.string.fc));
        }
        ((TextView) toolBar.findViewById(R.id.tv_greeting)).setText(builder);
    }

    /**
     * Row holder that sets itself as the row's click listener on every bind and launches whichever
     * item was bound last.
     */
    private class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView title;
        private View underline;
        private ServiceItemInfo item;


        public ServiceViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            underline = v.findViewById(R.id.underline);
        }

        public void bind(ServiceItemInfo serviceItem) {
            item = serviceItem;
            itemView.setOnClickListener(this);
            // A null item still replaces the stored item, so clicks then do nothing, but the icon,
            // title and underline keep their previous state.
            if (serviceItem != null) {
                ImageLoader.getInstance().displayImage(item.getIcon(), icon, itemImageOptions);
                title.setText(item.getName());
                underline.setVisibility(View.VISIBLE);
            }
        }

        public void hideUnderline() {
            if (underline != null) {
                underline.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (item != null) {
                // An item that needs login, with no user signed in, is launched from the login
                // callback; every other item is launched at once.
                if (item.getMustLogin()) {
                    AccountController um = AccountController.getInstance();
                    if (!um.isLogin()) {
                        um.login(new AccountController.AccountAttachListener() {
                            @Override
                            public void onAccountAttach() {
                                ServiceItemLauncher.launch(item, itemView.getContext());
                            }
                        });
                    } else {
                        ServiceItemLauncher.launch(item, itemView.getContext());
                    }
                } else {
                    ServiceItemLauncher.launch(item, itemView.getContext());
                }

                // The click is recorded right after the login request or launch, even while login
                // is still pending, together with the row's current adapter position.
                StatisticsUtils.onEvent(getContext(), "mine_list_click", getAdapterPosition());
            }
        }
    }

    private void openMineInfo(){
        startActivity(new Intent(getActivity(), MineInfoActivity.class));
    }
}
