/*
 * Each track call overwrites type and data; submit's log line leaves out the extra bundles and all
 * pv times except whether inTime is nonzero.
 */
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the maker's analytics service, which is not rebuilt here: each submitted event is
 * logged under the tag "Athena" and sent nowhere.
 */
public class AthenaCust {
    private final String appId;
    private final int eventId;
    private String type = "";
    private Bundle data;
    private Bundle pageParam;
    private String pageUrl;
    private String pageId;
    private String prePageUrl;

    public AthenaCust(String appId, int eventId) {
        this.appId = appId;
        this.eventId = eventId;
    }

    public AthenaCust trackClick(Bundle data, Bundle extra) {
        type = "click";
        this.data = data;
        return this;
    }

    public AthenaCust trackPV(long inTime, long outTime, long duration, Bundle data) {
        type = inTime != 0 ? "pv in" : "pv out";
        this.data = data;
        return this;
    }

    public AthenaCust trackCommon(Bundle data, Bundle extra) {
        type = "common";
        this.data = data;
        return this;
    }

    public AthenaCust setPageParam(Bundle pageParam) {
        this.pageParam = pageParam;
        return this;
    }

    public AthenaCust setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
        return this;
    }

    public AthenaCust setPageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public AthenaCust setPrePageUrl(String prePageUrl) {
        this.prePageUrl = prePageUrl;
        return this;
    }

    public void submit() {
        Log.i("Athena", appId + " " + eventId + " " + type + " " + data + " page=" + pageId
                + " " + pageUrl + " pre=" + prePageUrl + " " + pageParam);
    }
}
