/*
 * Host screen: a view pager of tab fragments, with the launch and guide fragments in their own
 * containers. onCreate builds the single tab, adds the launch fragment and, on a fresh start, the
 * guide. The guide is removed on a local broadcast that finds the guide flag set, or on the
 * account controller's account-changed message. onNewIntent offers a service item to every tab and
 * shows the first tab that accepts it. Both listeners are removed in onDestroy.
 */
package com.gardetor.blackcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.gardetor.blackcard.fragment.BaseFragment;
import com.gardetor.blackcard.fragment.GuideFragment;
import com.gardetor.blackcard.fragment.LaunchFragment;
import com.gardetor.blackcard.fragment.MyFragment;
import com.gardetor.blackcard.util.GuideUtils;
import com.gardetor.blackcard.widget.ScrollableViewPager;
import com.quavafen.account.controller.AccountController;
import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.launch.LaunchHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by pager position; filled once in onCreate, then overwritten by the instances the
     * pager actually uses.
     */
    private final List<BaseFragment> tabs = new ArrayList<BaseFragment>();
    private ScrollableViewPager viewPager;
    private Handler accountHandler;
    private BroadcastReceiver guideReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ServiceItemInfo tabItem = new ServiceItemInfo();
        tabItem.setName("我的");
        tabItem.setValue("{\"launch\":\"launch_main_tab\",\"launchParams\":{\"tab\":\"mine\"}}");
        // One tab, built from a service item whose value is a JSON string; list order is pager
        // order.
        tabs.add(MyFragment.newInstance(tabItem, 0));
        viewPager = (ScrollableViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs.get(position);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the pager reuses the restored fragment; keep the list on it.
                BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
                tabs.set(position, fragment);
                return fragment;
            }
        });

        // Only on a first creation: after recreation the fragment manager restores the launch and
        // guide fragments itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_launch, new LaunchFragment());
            // The guide appears only while its flag is unset and nobody is signed in.
            if (!GuideUtils.isGuideShown(this) && !AccountController.getInstance().isLogin()) {
                GuideFragment guide = new GuideFragment();
                Bundle args = new Bundle();
                args.putBoolean(GuideFragment.FIRST_PAGE_KEY, true);
                guide.setArguments(args);
                transaction.add(R.id.fl_guide, guide);
            }
            transaction.commit();
        }

        guideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read through the activity: the shared broadcast manager passes the context it was first built with.
                if (GuideUtils.isGuideShown(MainActivity.this)) {
                    removeGuide();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(guideReceiver,
                new IntentFilter(GuideUtils.ACTION_GUIDE_CHANGED));
        accountHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 11024 is the account controller's account-changed message, posted under key 9
                // after a completed sign-in and after a sign-out.
                if (msg.what == 11024) {
                    removeGuide();
                }
            }
        };
        // Key 9 is the account-changed key; the handler is dropped from every key in onDestroy.
        AccountController.getInstance().addHandler(9, accountHandler);
    }

    private void removeGuide() {
        Fragment guide = getSupportFragmentManager().findFragmentById(R.id.fl_guide);
        // The guide is looked up by container, so a call when no guide is present, or a second
        // call, does nothing.
        if (guide != null) {
            // commitAllowingStateLoss is used because the broadcast or message may arrive after
            // onSaveInstanceState, when a plain commit throws IllegalStateException.
            getSupportFragmentManager().beginTransaction().remove(guide).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ServiceItemInfo item = (ServiceItemInfo) intent.getSerializableExtra(LaunchHelper.EXTRA_SERVICE_ITEM);
        // An intent without a service item leaves the tabs and the current page as they are.
        if (item == null) {
            return;
        }
        // Every tab is offered the item, even after one accepts; the pager moves to the first
        // acceptor. With tabs A, B and C where B and C accept, accepted ends at 1.
        int accepted = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).applyServiceItem(item) && accepted < 0) {
                accepted = i;
            }
        }
        if (accepted >= 0) {
            viewPager.setCurrentItem(accepted);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guideReceiver);
        AccountController.getInstance().removeHandler(accountHandler);
        // A message already queued must not touch the destroyed fragment manager.
        accountHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
