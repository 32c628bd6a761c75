/*
 * Binds a check box to DebugConfig's test-server flag. It shows the box, reflects the stored flag
 * and writes every change back, so later URLs from NetSetting point at the chosen server.
 */
package com.quavafen.switcher;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quavafen.debug.DebugConfig;

/**
 * The debug check box that switches between the production and the test server.
 */
public class SwitchHelper {

    /**
     * Follows the debug_mode boolean resource of the build.
     */
    public static boolean isSwitchEnabled() {
        return DebugConfig.isDebugMode();
    }

    public static void bindSwitch(CheckBox box) {
        box.setVisibility(View.VISIBLE);
        // Checked before the listener is set, so showing the state stores nothing.
        box.setChecked(DebugConfig.isTestServer());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugConfig.setTestServer(isChecked);
            }
        });
    }
}
