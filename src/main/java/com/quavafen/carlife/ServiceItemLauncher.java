/*
 * Opens a service entry by passing its launch JSON text to LaunchHelper; a null entry does
 * nothing.
 */
package com.quavafen.carlife;

import android.content.Context;

import com.quavafen.carlife.bean.ServiceItemInfo;
import com.quavafen.launch.LaunchHelper;

public class ServiceItemLauncher {

    public static void launch(ServiceItemInfo item, Context context) {
        if (item != null) {
            LaunchHelper.launch(context, item.getValue());
        }
    }
}
