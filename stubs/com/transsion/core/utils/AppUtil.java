package com.transsion.core.utils;

import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's core library: the host app's package name and version code.
 */
public class AppUtil {

    public static String getPkgName() {
        return CoreUtil.getContext().getPackageName();
    }

    public static int getVersionCode() {
        try {
            return CoreUtil.getContext().getPackageManager().getPackageInfo(getPkgName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
