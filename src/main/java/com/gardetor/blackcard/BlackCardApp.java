/*
 * Application start-up hands the application context to the network base class and sets up the
 * shared image loader, both before any activity of the app runs.
 */
package com.gardetor.blackcard;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavafen.base.net.BaseNetController;

public class BlackCardApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The network controllers and the static helpers read this context.
        BaseNetController.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
