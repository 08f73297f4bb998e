/*
 * Shared setup for SDK tests that run against a local PayServer: before each test the server
 * starts, the system property "zepay.test.url" points the SDK at it and the SDK's static state is
 * reset. The helpers build on each other: init waits for the country answer, openPage inits in
 * Nigeria and opens the payment page, fillPage fills it, and startOrder pays and returns the order
 * id. Waiting works by pumping the main looper, where the manager posts all its answers, while
 * pool threads talk to the server. The recorder writes each listener call into events as a line of
 * text.
 */
package com.transsion.zepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.transsion.zepay.activity.PayActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import payconfig.ZePayManager;
import payserver.PayServer;

/**
 * Starts the server stand-in, points the SDK's test URL at it and resets the SDK's static state,
 * which Robolectric keeps between tests.
 */
public abstract class SdkTestBase {
    protected static final String APP_KEY = "demo-app-key";
    protected static final String CP_ID = "demo-cp";

    protected PayServer server;
    protected ActivityController<PayActivity> pageController;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new PayServer();
        System.setProperty("zepay.test.url", server.start());
        app = RuntimeEnvironment.getApplication();
        resetSdk();
    }

    /**
     * Robolectric keeps static fields between tests, so ZePay's flags are cleared and the manager
     * singleton is nulled by reflection; the next getInstance then builds a manager with no
     * config, keys, listeners or order.
     */
    protected void resetSdk() throws Exception {
        ZePay.isInit = false;
        ZePay.hostShow = false;
        ZePay.backIntent = null;
        Field instance = ZePayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setMcc(String mcc) {
        // The SIM operator is MCC plus MNC "01", so "621" becomes "62101".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(mcc + "01");
    }

    /** Runs the main looper until the condition holds, while the SDK's threads talk to the server. */
    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds. idle runs the tasks posted to the main looper, which is where
        // sync results and request answers land; the sleep lets the pool threads make progress in
        // between.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected String init(String appKey, String mcc) {
        return init(appKey, CP_ID, mcc);
    }

    /** Calls ZePay.init and returns the country code, or "fail:" and the failure code. */
    protected String init(String appKey, String cpId, String mcc) {
        setMcc(mcc);
        final String[] answer = new String[1];
        ZePay.init(app, appKey, cpId, true, new ICountryCB() {
            @Override
            public void onResult(String countryCode) {
                answer[0] = countryCode;
            }

            @Override
            public void onFail(int result) {
                answer[0] = "fail:" + result;
            }
        });
        // The answer is written by the ICountryCB, which the manager always calls on the main
        // looper.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Inits in Nigeria, starts a payment and opens the page that startPay asked for. */
    protected PayActivity openPage(double amount, String country, String currency) {
        assertEquals("NG", init(APP_KEY, "621"));
        return startPage(amount, country, currency);
    }

    protected PayActivity startPage(double amount, String country, String currency) {
        assertTrue(ZePay.startPay(amount, "cp-1", country, currency));
        // Builds the page from the intent that startPay started, and keeps its controller so tests
        // can recreate it.
        pageController = Robolectric.buildActivity(PayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return pageController.get();
    }

    /** Registers the recorder and opens a 1500 NGN page in Nigeria with valid email and phone. */
    protected PayActivity fillPage() {
        ZePay.addListener(recorder);
        PayActivity page = openPage(1500, "NG", "NGN");
        ((EditText) page.findViewById(R.id.editText_account)).setText("me@example.com");
        ((EditText) page.findViewById(R.id.editText_account2)).setText("8012345678");
        return page;
    }

    /** Pays on a filled page and returns the new order's id, once its web page has been asked for. */
    protected long startOrder() {
        // The first event must be onStart for SP 7; its third field is the order id, so "start 7
        // 123 cp-1" returns 123. The started activity is the web page opened for the new order.
        click(fillPage(), R.id.button_pay);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("start 7 "));
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("pay_web_url"));
        return Long.parseLong(events.remove(0).split(" ")[2]);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A host listener that writes down each call. */
    protected final List<String> events = new ArrayList<>();
    /**
     * Events are added on the main thread, where the manager calls every listener. The manager
     * passes its message as onPayFail's third argument, so a "fail" line ends with that message.
     */
    protected final ZePay.IPayListener recorder = new ZePay.IPayListener() {
        @Override
        public void onStart(int spId, String orderId, String cpOrderId) {
            events.add("start " + spId + " " + orderId + " " + cpOrderId);
        }

        @Override
        public void onPayProcess(int spId, String orderId, String cpOrderId, double amount) {
            events.add("process " + orderId);
        }

        @Override
        public void onPayResult(int result, String orderId, String cpOrderId, double amount, String msg) {
            events.add("result " + result + " " + orderId + " " + cpOrderId + " " + amount + " " + msg);
        }

        @Override
        public void onPayFail(int result, String orderId, String cpOrderId) {
            events.add("fail " + result + " " + orderId + " " + cpOrderId);
        }
    };
}
