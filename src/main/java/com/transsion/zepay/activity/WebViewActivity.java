/*
 * Hosts the payment page in a web view made in code. It loads a URL from the intent, or raw HTML
 * when no URL is given, enables JavaScript and storage, and exposes a close() bridge to the page
 * as CloseObj. JavaScript alerts and confirms are shown in CommonDialog, and navigation goes to
 * PayWebViewClient. A pay listener closes the page on any pay result or failure. onDestroy removes
 * that listener, detaches the client from this activity and destroys the web view.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;

import payconfig.PayStats;

public class WebViewActivity extends Activity {
    WebView webView;

    /**
     * Held so onDestroy can remove the same listener instance it registered.
     */
    private ZePay.IPayListener payListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PayStats.newEventBuilder().presetPayWeb().setAppId("zp_payweb_pv").trackPageView(true);

        webView = new WebView(this);
        setContentView(webView);

        // onStart and onPayProcess are ignored; a result and a failure both just close this page.
        payListener = new ZePay.IPayListener() {
            @Override
            public void onStart(int spId, String orderId, String cpOrderId) {
            }

            @Override
            public void onPayProcess(int spId, String orderId, String cpOrderId, double amount) {
            }

            @Override
            public void onPayResult(int result, String orderId, String cpOrderId, double amount, String msg) {
                WebViewActivity.this.finish();
            }

            @Override
            public void onPayFail(int result, String orderId, String cpOrderId) {
                WebViewActivity.this.finish();
            }
        };

        ZePay.addListener(payListener);


        // Placeholder page shown until one of the loads below replaces it.
        webView.loadData("<HTML>Waiting...</HTML>", "text/html", "utf-8");

        String url = getIntent().getStringExtra("pay_web_url");

        // pay_web_url takes precedence; pay_web_data is only read when the URL extra is missing.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            String data = getIntent().getStringExtra("pay_web_data");
            webView.loadData(data, "text/html", null);
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both for the CloseObj bridge and for the history.back override
        // injected by PayWebViewClient.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCachePath("");

        // The name CloseObj must match the one used in the script PayWebViewClient injects.
        webView.addJavascriptInterface(new JsCloseInterface(), "CloseObj");

        webView.setWebChromeClient(chromeClient);

        // url is null when HTML data was loaded, which turns off the client's start and end events
        // and its history.back override.
        webViewClient = new PayWebViewClient(this, url);

        webView.setWebViewClient(webViewClient);

    }

    public class JsCloseInterface {
        @JavascriptInterface
        public void close() {
            WebViewActivity.this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the activity through onBackPressed and never steps back in the web
        // view's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private PayWebViewClient webViewClient;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PayStats.newEventBuilder().presetPayWeb().setAppId("zp_payweb_pv").trackPageView(false);


        ZePay.removeListener(payListener);

        // Detaching first keeps late client callbacks from finishing the activity or opening the
        // SSL dialog.
        webViewClient.detach();
        webView.destroy();
    }

    /**
     * onConsoleMessage and onProgressChanged only defer to the defaults.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // While finishing, no dialog is opened, but true still tells the web view the alert
            // was handled.
            if (WebViewActivity.this.isFinishing()) {
                return true;
            }

            try {
                // The dialog's title is the script's message. OK confirms the pending result,
                // while Cancel or back cancels it.
                new CommonDialog.DialogBuilder(WebViewActivity.this)
                        .setCancelTextColor(WebViewActivity.this.getResources().getColor(R.color.pay_cancel_text))
                        .setSureTextColor(WebViewActivity.this.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(message)
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null != result) {
                                    result.confirm();
                                }
                            }
                        }, getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        }, getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // ACTION_UP only, so each back press cancels once; returning false
                                // lets the dialog then dismiss itself on back.
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (result != null) {
                                        result.cancel();
                                    }
                                }

                                return false;
                            }
                        }).create().show();
            } catch (Exception e) {

            }
            // True tells the web view this activity handles the alert, so it shows none of its
            // own.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (WebViewActivity.this.isFinishing()) {
                return true;
            }

            try {
                new CommonDialog.DialogBuilder(WebViewActivity.this)
                        .setCancelTextColor(WebViewActivity.this.getResources().getColor(R.color.pay_cancel_text))
                        .setSureTextColor(WebViewActivity.this.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(message)
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null != result) {
                                    result.confirm();
                                }
                            }
                        }, getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        }, getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (result != null) {
                                        result.cancel();
                                    }
                                }

                                return false;
                            }
                        })
                        .create().show();
            } catch (Exception e) {

            }
            // As in onJsAlert, true means the prompt is handled here.
            return true;
        }
    };
}
