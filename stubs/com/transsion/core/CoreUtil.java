package com.transsion.core;

import android.content.Context;

/**
 * Stand-in for the maker's core library (not served by any registry): holds the application
 * context and the debug and log switches.
 */
public class CoreUtil {
    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setLogForceOpen(boolean open) {
        logForceOpen = open;
    }

    public static boolean isLogForceOpen() {
        return logForceOpen;
    }
}
