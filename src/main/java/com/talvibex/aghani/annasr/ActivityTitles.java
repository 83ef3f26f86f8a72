/*
 * Looks up a screen's title by its position in a resource list of activity class names, reading
 * the label the package manager holds for that activity and falling back to the application's
 * label.
 */
package com.talvibex.aghani.annasr;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index in R.array.activity_000_classes; the app's
     * label when the index is outside the list or the activity is not declared.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // The listed names are relative to the package, so "X" becomes the package name
                // plus ".X". A name the manifest does not declare throws NameNotFoundException and
                // drops through to the app label.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
