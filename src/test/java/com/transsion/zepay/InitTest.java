/*
 * Checks the country that ZePay.init answers: a SIM MCC with a country gives its code, and each
 * failure path gives its own ICountryCB code.
 */
package com.transsion.zepay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

    @Test
    public void initAnswersTheCountryThatTheSimMccPicks() {
        assertEquals("NG", init(APP_KEY, "621"));
    }

    @Test
    public void initFailsForAnMccThatNoCountryHasAnUnknownAppKeyACorruptedAnswerAndNoServer() throws Exception {
        assertEquals("fail:" + ICountryCB.NOT_IN_PROFILE, init(APP_KEY, "620"));
        // Resetting between cases drops the cached config, so each init syncs again with the
        // server instead of answering at once.
        resetSdk();
        assertEquals("fail:" + ICountryCB.SERVER_ERR, init("unknown-key", "621"));
        resetSdk();
        server.corruptAnswers();
        assertEquals("fail:" + ICountryCB.SERVER_ERR, init(APP_KEY, "621"));
        resetSdk();
        server.stop();
        assertEquals("fail:" + ICountryCB.NET_ERR, init(APP_KEY, "621"));
    }
}
