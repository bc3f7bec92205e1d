// Stand-in for the Crashlytics library (not served here): it does nothing but let the app's
// code run. No network, no crash reports.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
