// Stand-in for the Google Mobile Ads library (not served here): it does nothing but let the
// app's code run. No network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
