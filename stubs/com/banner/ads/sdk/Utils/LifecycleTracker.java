// Stand-in for the banner ad SDK's lifecycle tracker, which no registry here serves: it tracks nothing.
package com.banner.ads.sdk.Utils;

import android.app.Activity;

public final class LifecycleTracker {
    public static void onActivityCreate(Activity activity) {}

    public static void onActivityPause(Activity activity) {}

    public static void onActivityResume(Activity activity) {}
}
