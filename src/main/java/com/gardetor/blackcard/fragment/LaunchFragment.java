/*
 * Splash screen that requests an ad and removes itself from its FragmentManager on a timer, on
 * skip, or after an ad click. A 3000 ms timer starts when the view is created. If an ad loads, its
 * image and the skip button appear and the timer restarts for another 3000 ms. Clicking a loaded
 * ad launches the ad's target and closes the splash at once.
 */
package com.gardetor.blackcard.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetor.blackcard.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavafen.ad.AdCallback;
import com.quavafen.ad.AdItem;
import com.quavafen.ad.LoanAdManager;
import com.quavafen.launch.LaunchHelper;
import com.quavafen.statistics.StatisticsManager;

public class LaunchFragment extends Fragment implements View.OnClickListener {
    /**
     * Every delayed close goes through this one handler, so removeCallbacksAndMessages(null)
     * cancels all pending closes at once.
     */
    private Handler handler = new Handler();
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(1000))
            .build();
    private ImageView adImage;
    private AdItem adData;
    private TextView skipButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b_, container, false);
        view.setOnClickListener(this);
        adImage = (ImageView) view.findViewById(R.id.image);
        skipButton = (TextView) view.findViewById(R.id.tv_jump);
        skipButton.setOnClickListener(this);
        adImage.setOnClickListener(this);
        // request ad
        LoanAdManager.getInstance().requestAd(new AdCallback() {
            @Override
            public void onAdLoaded(AdItem adItem) {
                // The skip button becomes visible only once an ad has loaded.
                skipButton.setVisibility(View.VISIBLE);
                adData = adItem;
                ImageLoader.getInstance().displayImage(adItem.getImgUrl(), adImage, displayOptions);
                // Dropping the pending close and posting a new one gives the ad a full 3000 ms on
                // screen. For example, an ad that loads at 2000 ms closes the splash at 5000 ms
                // instead of 3000 ms.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeSplash();
                    }
                },3000);
            }

            @Override
            public void onAdFailed(String s) {

            }
        });
        // If no ad loads, this closes the splash 3000 ms after the view is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSplash();
            }
        }, 3000);

        return view;
    }

    private void closeSplash(){

        FragmentManager fm = getFragmentManager();
        // getFragmentManager is null once the fragment is detached, so a late close does nothing.
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (fm != null) {
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image:
                StatisticsManager.getInstance().doStatistics(null, "default", "click", "ad", -1);
                // A click on the image before an ad has loaded is counted but otherwise ignored.
                if(adData != null){
                    LaunchHelper.launch(getActivity(), adData.getLaunchParams());
                    // Pending timers are cleared first so that no posted close runs again after
                    // this direct close.
                    handler.removeCallbacksAndMessages(null);
                    closeSplash();
                }
                break;
            case R.id.tv_jump:
                closeSplash();
                break;
        }
    }
}
