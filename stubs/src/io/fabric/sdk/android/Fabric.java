// Stand-in for the Fabric library (not served here): it does nothing but let the app's code
// run. No network, no crash reports.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        return INSTANCE;
    }
}
