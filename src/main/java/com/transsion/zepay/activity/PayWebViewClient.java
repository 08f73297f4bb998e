/*
 * Watches the payment page's navigation and closes the hosting activity once a URL containing
 * payment/callback is reached, whether it shows up in either URL hook or in onPageStarted. It
 * records start and end stats events only for the exact first URL, and after that page finishes it
 * overrides the page's history.back to call the host's close bridge. On an SSL error it asks the
 * user through CommonDialog and cancels the load. The activity reference is cleared by detach(),
 * and each use checks for null afterwards.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.transsion.zepay.R;

import payconfig.PayLog;
import payconfig.PayStats;
import payconfig.ZePayManager;

class PayWebViewClient extends WebViewClient {
    /**
     * Null when the host loaded raw HTML instead of a URL; that turns off both stats events and
     * the history.back override.
     */
    private final String startUrl;
    /**
     * Not final so detach() can clear it after the host is destroyed.
     */
    private Activity activity;

    PayWebViewClient(Activity activity, String startUrl) {
        this.activity = activity;

        this.startUrl = startUrl;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        PayLog.log.info("shouldOverrideUrlLoading " + request.getUrl());

        // Only the path is matched here, while the string overload below matches anywhere in the
        // URL, query included.
        if(request.getUrl().getPath().contains("payment/callback")){
            if (null == activity) {
                return false;
            }

            // The activity is finished but false is still returned, so the web view goes on to
            // load the callback URL itself.
            activity.finish();
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        PayLog.log.info("shouldOverrideUrlLoading " + url);

        if (url.contains("payment/callback")) {
            if (null == activity) {
                return false;
            }

            activity.finish();

        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        PayLog.log.info("onPageStarted " + url);
        // Also checked on page start, since loads that never pass through shouldOverrideUrlLoading
        // still reach here. The return skips the start event for that URL.
        if (url.contains("payment/callback") && activity != null) {
            activity.finish();

            return;
        }

        // Exact string match only, so a redirected or otherwise changed URL logs no start event.
        if (startUrl != null && startUrl.equals(url)) {
            PayStats.newEventBuilder().setAppId("zp_web_url_ep").presetCommon()
                    .addParam("url", url)
                    .addParam("action", "start")
                    .trackEvent(10437003);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            PayStats.newEventBuilder().presetPayWeb().setAppId("zp_payweb_ssl_ep").withEmail().withPhone().trackCommon();

            if (null != activity) {
                // Neither button calls proceed(). The sure button records result 1 and cancels the
                // load, but leaves the activity open. Cancel or back goes to cancelSsl, which also
                // closes the activity and reports a failure.
                new CommonDialog.DialogBuilder(activity)
                        .setCancelTextColor(activity.getResources().getColor(R.color.pay_cancel_text))
                        .setSureTextColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(activity.getString(R.string.pay_ssl_tips))
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PayStats.newEventBuilder().presetPayWeb().setAppId("zp_payweb_ssl_cl").withEmail().withPhone().withResult(1).trackClick();

                                if (null != handler) {
                                    handler.cancel();
                                }
                            }
                        }, activity.getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelSsl(handler);
                            }
                        }, activity.getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Reacts to ACTION_UP only, so one back press runs cancelSsl once.
                                // Returning false then lets the dialog handle back and dismiss
                                // itself.
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    cancelSsl(handler);
                                }

                                return false;
                            }
                        }).create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records result 2, cancels the load, finishes the activity if still attached, then reports a
     * pay failure to the manager singleton with the codes 0 and 0L and a fixed message.
     */
    private void cancelSsl(final SslErrorHandler handler) {
        PayStats.newEventBuilder().presetPayWeb()
                .setAppId("zp_payweb_ssl_cl")
                .withEmail().withPhone()
                .withResult(2)
                .trackClick();

        if (handler != null) {
            handler.cancel();
        }

        if (activity != null) {
            activity.finish();
        }

        ZePayManager.getInstance().notifyPayFail(0, 0L, "SSL certificate validation failed.");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (startUrl != null && startUrl.equals(url)) {
            PayStats.newEventBuilder().setAppId("zp_web_url_ep").presetCommon()
                    .addParam("url", url)
                    .addParam("action", "end")
                    .trackEvent(10437003);

            // The script replaces the page's window.history.back with a call to CloseObj.close(),
            // the bridge WebViewActivity registers, so a back action inside the page closes the
            // activity. It is re-injected each time the start URL finishes loading.
            view.evaluateJavascript(" window.history.back = function(){console.log('back'); CloseObj.close();}", null);
        }
    }

    /**
     * Called from the host's onDestroy; later callbacks then skip finishing the activity and
     * showing the SSL dialog.
     */
    public void detach() {
        activity = null;
    }
}
