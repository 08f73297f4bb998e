package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's core library: the SIM operator (MCC and MNC) from the phone.
 */
public class DeviceInfo {

    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimOperator();
    }
}
