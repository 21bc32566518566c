/*
 * Stand-in for com.radaee.pdf.Global of the Radaee PDF reader library (not available from any
 * package registry). The real class loads the native renderer, its licence, fonts and cmaps; this
 * stand-in has nothing to load and only keeps the members the app calls: Init and zoomStep.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    /**
     * How much one double tap adds to the view scale (pixels per PDF point).
     */
    public static float zoomStep = 1;

    private static boolean ms_init = false;

    /**
     * Returns whether the library is ready. There is nothing native to load here, so any context
     * makes it ready.
     */
    public static boolean Init(Context context) {
        if (context != null) {
            ms_init = true;
        }
        return ms_init;
    }
}
