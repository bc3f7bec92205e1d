package com.velvoria.ergosky;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. Keeps the application context for the static helpers.
 */
public class MainApplication extends Application {

    private static Context mainContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mainContext = getApplicationContext();
    }

    /**
     * The application context, set in onCreate.
     */
    public static Context getMainContext() {
        return mainContext;
    }

    /**
     * The platform's HTTP agent, or a fixed one when the platform gives none.
     */
    public static String getUserAgent() {
        String userAgent = System.getProperty("http.agent");

        if (userAgent == null || userAgent.equals("")) {
            userAgent = "ErgoSky (Android)";
        }

        return userAgent;
    }
}
