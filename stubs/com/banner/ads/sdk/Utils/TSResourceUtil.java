// Stand-in for the banner ad SDK's resource helper, which no registry here serves: it looks an id up by its name.
package com.banner.ads.sdk.Utils;

import android.content.Context;

public final class TSResourceUtil {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
