// Stand-in for the Google Mobile Ads library (not served here): it does nothing but let the
// app's code run. An empty view that layouts can inflate; it loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // no ad is loaded or shown
    }

    public void pause() {
    }

    public void resume() {
    }
}
