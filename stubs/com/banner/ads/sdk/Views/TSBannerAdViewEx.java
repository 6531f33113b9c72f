// Stand-in for the banner ad SDK's view, which no registry here serves: it shows and loads no ad.
package com.banner.ads.sdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TSBannerAdViewEx extends View {
    public TSBannerAdViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}
}
