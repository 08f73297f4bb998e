package com.transsion.ga;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's analytics service, which is not rebuilt here: init only logs.
 */
public class AthenaAnalytics {

    public static void init(Context context, String channel, int appId, boolean isTest) {
        Log.i("Athena", "init " + channel + " " + appId + " test=" + isTest);
    }
}
