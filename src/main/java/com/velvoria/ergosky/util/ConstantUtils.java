package com.velvoria.ergosky.util;

/**
 * Build-wide switches.
 */
public class ConstantUtils {

    /**
     * Turns the debug logs of setLog / setLogErr on. Off in a release build.
     */
    public static final boolean DEBUG_ACTIVATED = false;

    private ConstantUtils() {
        //prevent this class to be instantiated
    }
}
