// Stand-in for the Flurry ads SDK's interstitial ad (no ad network here):
// every fetch fails with a FETCH error reported on the main thread.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAdInterstitial {
    /** Error code reported for every fetch: no ad available. */
    public static final int NO_AD_ERROR_CODE = 1;

    private volatile FlurryAdInterstitialListener listener;

    public FlurryAdInterstitial(Context context, String adSpace) {}

    public void setListener(FlurryAdInterstitialListener listener) { this.listener = listener; }

    public void fetchAd() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            FlurryAdInterstitialListener l = listener;
            if (l != null) l.onError(this, FlurryAdErrorType.FETCH, NO_AD_ERROR_CODE);
        });
    }

    /**
     * Never ready here, and displayAd shows nothing, unlike the SDK once an ad has been fetched.
     */
    public boolean isReady() { return false; }

    public void displayAd() {}

    public void destroy() { listener = null; }
}
