// Stand-in for the Crashlytics Answers library (not served here): it does nothing but let the
// app's code run. No network, no analytics.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        // nothing is sent
    }
}
