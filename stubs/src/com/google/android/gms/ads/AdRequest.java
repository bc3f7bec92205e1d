// Stand-in for the Google Mobile Ads library (not served here): it does nothing but let the
// app's code run. No network, no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
