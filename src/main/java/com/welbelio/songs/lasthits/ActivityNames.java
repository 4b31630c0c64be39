/*
 * Turns an index into a screen title: the index picks a class name from the activity_000_classes
 * string array, and the package manager supplies that activity's label. The application's label
 * stands in when the index is out of range or the package declares no such class.
 */
package com.welbelio.songs.lasthits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at the index of activity_000_classes, or the app's name when the
     * index names none.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds names relative to the package, so entry "X" becomes
                // "<package>.X".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
