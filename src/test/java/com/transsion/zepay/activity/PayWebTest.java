/*
 * Drives the pay flow and its web page under Robolectric. The pay button on a filled PayActivity
 * creates an order, closes that page and starts WebViewActivity with the order's URL. The tests
 * then call that page's WebView client, chrome client and JavaScript object directly to see when
 * it finishes. They share the SDK state, recorded events and helpers of SdkTestBase, and read each
 * started intent once from the app's queue. The last test shows that the web page also closes when
 * ZePayManager reports a failure or a result to its listeners.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.transsion.zepay.R;
import com.transsion.zepay.SdkTestBase;
import com.transsion.zepay.ZePay;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import payconfig.ZePayManager;

@RunWith(RobolectricTestRunner.class)
public class PayWebTest extends SdkTestBase {

    /**
     * setup() runs create, start and resume, so the webView and its clients exist before a test
     * calls them.
     */
    private WebViewActivity openWeb(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * The shadow records what the WebView loaded and which client and JavaScript objects were set
     * on it.
     */
    private ShadowWebView web(WebViewActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * The JS dialogs and the SSL prompt all show their text in tv_title, so one reader serves
     * every dialog test.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void payCreatesTheOrderAndOpensItsWebPage() {
        PayActivity page = fillPage();
        click(page, R.id.button_pay);
        // The waiting dialog shows at once, before the order request has answered.
        assertEquals(app.getString(R.string.pay_wait), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice)).getText().toString());
        // The key is the country name followed by the sp id that the start event reports (7 here),
        // and the value joins email and phone with a tab.
        assertEquals("me@example.com\t8012345678", app.getSharedPreferences("zepay_account_file", Context.MODE_PRIVATE).getString("Nigeria7", ""));
        // The order is answered off the main thread, so the test polls until the first event
        // arrives.
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).matches("start 7 \\d+ cp-1"));
        // The third field is the order id, e.g. "start 7 42 cp-1" gives "42".
        String orderId = events.get(0).split(" ")[2];
        assertTrue(page.isFinishing());
        // getNextStartedActivity removes the intent from the queue, so it can be read only once.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("pay_web_url");
        assertTrue(url, url.endsWith("/service/pay/" + orderId));
        // Opening the page from that very intent shows it loads the URL extra unchanged.
        assertEquals(url, web(openWeb(web)).getLastLoadedUrl());
    }

    @Test
    public void payWithoutNetworkSendsNothingAndARefusedOrderFailsAndClosesThePage() {
        PayActivity page = fillPage();
        // The live NetworkInfo is kept so it can be put back once the no-network case is done.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(page, R.id.button_pay);
        assertEquals(app.getString(R.string.pay_check_network), ShadowToast.getTextOfLatestToast());
        // No dialog means no request was started.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With EUR the order is refused; the fail event carries order id 0, the page closes and no
        // web page is started.
        ZePayManager.getInstance().setCurrency("EUR");
        click(page, R.id.button_pay);
        waitFor(() -> !events.isEmpty());
        assertEquals("[fail 1 0 Amount or currency not supported: 1500.0 EUR]", events.toString());
        assertTrue(page.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void webPageLoadsItsDataAndClosesOnTheCallbackUrlAndCloseObj() throws Exception {
        WebViewActivity page = openWeb(new Intent().putExtra("pay_web_data", "<p>pay</p>"));
        assertEquals("<p>pay</p>", web(page).getLastLoadData().data);
        // A URL that is not the payment callback must leave the page open.
        web(page).getWebViewClient().onPageStarted(page.webView, "http://sp.test/other", null);
        assertFalse(page.isFinishing());
        web(page).getWebViewClient().onPageStarted(page.webView, "http://sp.test/payment/callback?id=1", null);
        assertTrue(page.isFinishing());

        page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // Both the String overload and the WebResourceRequest overload of shouldOverrideUrlLoading
        // must close the page on the callback URL.
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://sp.test/payment/callback");
        assertTrue(page.isFinishing());

        page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.webView, request("http://sp.test/payment/callback"));
        assertTrue(page.isFinishing());

        page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // The page registers a JavaScript object under the name CloseObj, and its close method is
        // called by reflection, by name, as page script would call it.
        Object closeObj = web(page).getJavascriptInterface("CloseObj");
        closeObj.getClass().getMethod("close").invoke(closeObj);
        assertTrue(page.isFinishing());
    }

    @Test
    public void jsAlertAndConfirmBecomeDialogs() {
        WebViewActivity page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // A one-slot array lets the lambda keep the result it is handed.
        boolean[] done = new boolean[1];
        // The receiver gets the JsResult once it is confirmed or cancelled, and getResult is true
        // after a confirm.
        JsResult alert = new JsResult(r -> done[0] = r.getResult());
        // Returning true tells the WebView that the page shows the alert itself.
        assertTrue(page.chromeClient.onJsAlert(page.webView, "http://sp.test/pay", "Hello", alert));
        assertEquals("Hello", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertTrue(done[0]);

        JsResult confirm = new JsResult(r -> { });
        page.chromeClient.onJsConfirm(page.webView, "http://sp.test/pay", "Sure?", confirm);
        assertEquals("Sure?", title(ShadowDialog.getLatestDialog()));
        // tv_cancel on the confirm dialog cancels the JsResult instead of confirming it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void sslErrorNeverProceedsAndCancelOrBackFailsThePayment() {
        // The recorder is registered so that the SSL failure lands in events.
        ZePay.addListener(recorder);
        String[] answer = new String[1];
        // The handler only notes which decision the page took, so proceed can be told apart from
        // cancel.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        WebViewActivity page = openWeb(new Intent().putExtra("pay_web_url", "https://sp.test/pay"));
        web(page).getWebViewClient().onReceivedSslError(page.webView, handler, null);
        assertEquals(app.getString(R.string.pay_ssl_tips), title(ShadowDialog.getLatestDialog()));
        // Even tv_sure on the SSL prompt answers cancel and keeps the page open, so proceed is
        // never reached.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals("cancel", answer[0]);
        assertFalse(page.isFinishing());

        web(page).getWebViewClient().onReceivedSslError(page.webView, handler, null);
        // tv_cancel also cancels, but it closes the page as well and reports a fail with result 0
        // and order id 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("cancel", answer[0]);
        assertTrue(page.isFinishing());
        assertEquals("[fail 0 0 SSL certificate validation failed.]", events.toString());

        // The answer is cleared so that the back-key case has to set cancel by itself.
        answer[0] = null;
        page = openWeb(new Intent().putExtra("pay_web_url", "https://sp.test/pay"));
        web(page).getWebViewClient().onReceivedSslError(page.webView, handler, null);
        // The back key, sent to the dialog as ACTION_UP, acts like tv_cancel.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("cancel", answer[0]);
        assertTrue(page.isFinishing());
    }

    @Test
    public void onlyTheBackKeyClosesTheWebPage() {
        WebViewActivity page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // Keys other than back, such as volume up, must not close the page.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(page.isFinishing());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPageClosesOnThePaymentsEnd() {
        WebViewActivity page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // A failure notified to the manager reaches the open web page, which finishes.
        ZePayManager.getInstance().notifyPayFail(1, 5L, "declined");
        assertTrue(page.isFinishing());
        page = openWeb(new Intent().putExtra("pay_web_url", "http://sp.test/pay"));
        // A success result given to each registered listener, as the manager would give it, also
        // finishes a fresh page.
        for (ZePay.IPayListener l : ZePayManager.getInstance().getPayListeners()) {
            l.onPayResult(0, "5", "cp-1", 1500, "ok");
        }
        assertTrue(page.isFinishing());
    }

    /**
     * Only the URL varies; the other getters return fixed values for a main-frame GET with a
     * gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
