/*
 * Base for tab fragments: it reads a ServiceItemInfo and a position from its arguments, then pulls
 * tab, htmlUrl, title and titleUrl out of the item's JSON value. onCreate does the first parse.
 * applyServiceItem can later swap in a new item, and it reparses only when the new item's
 * launchParams tab matches the tab already held. onPageLoaded and shouldReload do nothing here,
 * and subclasses may override them.
 */
package com.gardetor.blackcard.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quavafen.carlife.bean.ServiceItemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {
    static final String EXTRA_SERVICE = "extra_service";
    static final String EXTRA_POSITION = "extra_position";
    ServiceItemInfo serviceItem;
    int position;
    String tab;
    String htmlUrl;
    String title;
    String titleUrl;

    // Returns true when the item is null, unchanged, or targets this fragment's tab.
    public boolean applyServiceItem(ServiceItemInfo serviceItem) {
        // The equals check makes a repeat call with the same item do nothing and return true. A
        // new item is stored before parsing, so it stays stored even when the method then returns
        // false.
        if (serviceItem != null && !serviceItem.equals(this.serviceItem)) {
            String value = serviceItem.getValue();
            this.serviceItem = serviceItem;
            try {
                JSONObject json = new JSONObject(value);
                String launch = json.optString("launch");
                // Example: a value {"launch":"launch_main_tab","launchParams":{"tab":"x"}} on a
                // fragment whose tab is "x" reparses and returns true. Any other launch value, a
                // different tab, or unparsable JSON returns false. A missing launchParams compares
                // as "" and so matches only a tab of "".
                if (launch.equals("launch_main_tab")) {
                    JSONObject launchParams = json.optJSONObject("launchParams");
                    String tabName = launchParams != null ? launchParams.optString("tab") : "";
                    if (TextUtils.equals(tab, tabName)) {
                        // parseLaunchParams reads the item back from the field, so the assignment
                        // above has to come first.
                        parseLaunchParams();
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Fields are overwritten only when launch is "launch_main_tab". Missing keys, or a missing
     * launchParams, become "".
     */
    void parseLaunchParams() {
        // Without an item, all four string fields keep their earlier values.
        if (serviceItem != null) {

            try {
                JSONObject json = new JSONObject(serviceItem.getValue());
                String launch = json.optString("launch");
                if (launch.equals("launch_main_tab")) {
                    JSONObject launchParams = json.optJSONObject("launchParams");
                    if (launchParams == null) {
                        launchParams = new JSONObject();
                    }
                    tab = launchParams.optString("tab");
                    htmlUrl = launchParams.optString("htmlUrl");
                    title = launchParams.optString("title");
                    titleUrl = launchParams.optString("titleUrl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only here, so they must be set before onCreate, as
        // MyFragment.newInstance does. With no arguments the item and all four strings stay null.
        Bundle args = getArguments();
        if (args != null) {
            serviceItem = (ServiceItemInfo) args.getSerializable(EXTRA_SERVICE);
            // A missing position reads as 0.
            position = args.getInt(EXTRA_POSITION);
            parseLaunchParams();
        }
    }

    public void onPageLoaded(int errorCode, String description, String failingUrl,
                             String backupTitle, String backupTitleUrl, WebView webView) {
    }

    public boolean shouldReload() {
        return false;
    }

}
