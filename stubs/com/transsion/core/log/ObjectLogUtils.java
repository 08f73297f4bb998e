/*
 * json logs the raw text at debug level, info matches i, and the builder's head and border
 * switches do nothing.
 */
package com.transsion.core.log;

import android.util.Log;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's core library: a tagged logger on android.util.Log, on while
 * CoreUtil's log switch is forced open.
 */
public class ObjectLogUtils {
    private final String tag;

    private ObjectLogUtils(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        if (CoreUtil.isLogForceOpen()) Log.d(tag, msg);
    }

    public void i(String msg) {
        if (CoreUtil.isLogForceOpen()) Log.i(tag, msg);
    }

    public void info(String msg) {
        if (CoreUtil.isLogForceOpen()) Log.i(tag, msg);
    }

    public void e(String msg) {
        if (CoreUtil.isLogForceOpen()) Log.e(tag, msg);
    }

    public void json(String msg) {
        if (CoreUtil.isLogForceOpen()) Log.d(tag, msg);
    }

    public static class Builder {
        private String tag = "";

        public Builder setGlobalTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(tag);
        }
    }
}
