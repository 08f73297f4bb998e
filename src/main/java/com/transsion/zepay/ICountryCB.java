/*
 * Callback base class passed to ZePay.init. Subclasses must handle a country code. Failure codes,
 * such as the negative constants below, are only logged unless onFail is overridden.
 */
package com.transsion.zepay;

import payconfig.PayLog;

public abstract class ICountryCB {
    public static final int NET_ERR = -1;
    public static final int SERVER_ERR = -2;
    public static final int NOT_IN_PROFILE = -3;
    public static final int CP_DATA_ERR = -4;

    public abstract void onResult(String countryCode);

    public void onFail(int result) {
        PayLog.log.d("CountryCB onFail result:" + result);
    }
}
