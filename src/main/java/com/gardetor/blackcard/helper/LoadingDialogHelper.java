/*
 * Keeps at most one progress dialog per activity in a weak map: show creates or reuses the dialog
 * and shows it, and dismiss hides it and drops the entry.
 */
package com.gardetor.blackcard.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One progress dialog per activity.
 */
public class LoadingDialogHelper {
    private static final Map<Activity, ProgressDialog> dialogs = new WeakHashMap<Activity, ProgressDialog>();

    private LoadingDialogHelper() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog holds its activity, so entries of finishing activities are dropped here
        // rather than left to the weak keys.
        Iterator<Activity> it = dialogs.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().isFinishing()) {
                // Removal goes through the iterator; removing through the map inside this loop
                // would throw ConcurrentModificationException.
                it.remove();
            }
        }
        ProgressDialog dialog = dialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCanceledOnTouchOutside(false);
            dialogs.put(activity, dialog);
        }
        // Repeated show calls reuse the same dialog and never stack a second one.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        // The entry is removed first, so the next show for this activity builds a fresh dialog.
        ProgressDialog dialog = dialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
