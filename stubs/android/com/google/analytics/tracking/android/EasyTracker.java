// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker), which no registry serves.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Analytics stand-in: records nothing.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
