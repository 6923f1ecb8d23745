// Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: it contacts no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Ignores both arguments, where the real one starts the ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
