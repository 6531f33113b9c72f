// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: it asks for nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        /**
         * Both arguments are ignored here, whereas the SDK's builder keeps the extras for that
         * adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
