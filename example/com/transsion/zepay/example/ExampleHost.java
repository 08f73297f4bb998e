package com.transsion.zepay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.transsion.zepay.ICountryCB;
import com.transsion.zepay.ZePay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/**
 * A short host app under Robolectric: it starts the payment server stand-in, points the SDK's
 * test server at it, initializes the SDK and starts a payment in the country that init answered.
 * Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        PayServer server = new PayServer();
        System.setProperty("zepay.test.url", server.start());
        Application app = RuntimeEnvironment.getApplication();
        // The phone's SIM: MCC 621, Nigeria.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("62101");

        final String[] country = new String[1];
        ZePay.init(app, "demo-app-key", "demo-cp", true, new ICountryCB() {
            @Override
            public void onResult(String countryCode) {
                country[0] = countryCode;
            }

            @Override
            public void onFail(int result) {
                country[0] = "failed: " + result;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (country[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("init answered country: " + country[0]);

        boolean started = ZePay.startPay(1500, "host-order-1", country[0], "NGN");
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("startPay returned " + started + ", opened "
                + (opened == null ? "nothing" : opened.getComponent().getClassName()));
        server.stop();
    }
}
