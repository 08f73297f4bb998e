/*
 * Static entry point that connects the host app to the payment flow, with the real work handed to
 * the ZePayManager singleton. init runs once per process: it sets up core utilities, test mode,
 * app key and cp id, stats and analytics, logs a first event, registers activity lifecycle
 * callbacks and can start manager initialization with the caller's callback. startPay must come
 * after init. It checks config and arguments, stores country, currency and amount, then launches
 * PayActivity. The lifecycle callbacks keep the static hostShow and backIntent fields up to date.
 */
package com.transsion.zepay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.core.CoreUtil;
import com.transsion.core.utils.ToastUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.zepay.activity.PayActivity;

import payconfig.ApiUrls;
import payconfig.SpInfo;
import payconfig.PayLog;
import payconfig.ZePayManager;
import payconfig.PayStats;

public class ZePay {
    public static boolean hostShow = false;//当前页面可显示
    public static boolean isInit = false; //初始化过一次配置
    public static Intent backIntent = null;//当前页面显示时拉起

    /**
     * The lifecycle registration below casts CoreUtil.getContext() to Application, so that value
     * must be an Application instance or a ClassCastException is thrown.
     */
    private static void initSdk(Context context, String appKey, String cpId, boolean isTest) {
        CoreUtil.init(context);
        CoreUtil.setDebug(isTest);
        CoreUtil.setLogForceOpen(isTest);
        setTest(isTest);
        ZePayManager.getInstance().setAppKey(appKey).setCpId(cpId);
        PayStats.init();
        AthenaAnalytics.init(context, "zepay", 1043, isTest);

        //Generate first event
        PayStats.newEventBuilder()
                .presetCommon()
                .setAppId("zp_null_init_ep")
                .trackCommon();
        ((Application) CoreUtil.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // hostShow turns true when any activity of the app resumes and false when one
                // pauses, so it follows the foreground activity. A pending backIntent is started
                // on the next resume and then cleared, so it launches only once.
                hostShow = true;
                if (backIntent != null) {
                    CoreUtil.getContext().startActivity(backIntent);
                    backIntent = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                hostShow = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * isInit is set before initSdk runs, so a second call returns at once even if the first one
     * threw partway. A null initcb skips manager initialization here; startPay calls
     * initialize(null) on its own later.
     */
    public static void init(Context context, String appKey, String cpId, boolean isTest, ICountryCB initcb) {
        if (isInit) {
            return;
        }
        isInit = true;
        initSdk(context, appKey, cpId, isTest);
        if (initcb != null) {
            ZePayManager.getInstance().initialize(initcb);
        }
    }

    /**
     * Delegates to the four-argument overload with empty country and currency strings.
     */
    public static void startPay(double amount, String cpOrderId) {
        startPay(amount, cpOrderId, "", "");
    }

    /**
     * Returns false without launching when the manager reports non-empty config data (shown as a
     * toast), when country is empty, or when country info is still null after initialize. Throws
     * IllegalArgumentException for an empty currency.
     */
    public static boolean startPay(double amount, String cpOrderId, String country, String currency) {
        if (!TextUtils.isEmpty(ZePayManager.getInstance().getConfigData())) {
            ToastUtil.showLongToast(ZePayManager.getInstance().getConfigData());
            return false;
        }
        if (TextUtils.isEmpty(currency)) {
            throw new IllegalArgumentException("currency is empty!");
        }
        // Currency is known to be non-empty here, so this returns false whenever country is empty
        // or null.
        if (!TextUtils.isEmpty(currency) && TextUtils.isEmpty(country)) {
            PayLog.log.d("start pay: Because you chose the currency, please choose the right country code.");
            return false;
        }
        // PayActivity later reads country info and currency from the manager rather than from the
        // intent, which carries only the amount and the order id.
        ZePayManager.getInstance().selectCountry(country);
        ZePayManager.getInstance().setCurrency(currency);
        PayStats.amount = amount;
        ZePayManager.getInstance().initialize(null);
        if (ZePayManager.getInstance().getCountryInfo() == null) {
            ToastUtil.showLongToast(R.string.pay_check_network);
            return false;
        }
        Intent intent = new Intent(CoreUtil.getContext(), PayActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("cp_order_id", cpOrderId);
        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through CoreUtil.getContext(),
        // which may not be an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreUtil.getContext().startActivity(intent);
        // The start-pay event is logged only after the launch request has been made; the early
        // returns above log nothing.
        PayStats.newEventBuilder().setAppId("zp_paymethod_startpay_ep").presetPaymentMethod().withCc(country).withCurrency(currency).trackCommon();
        return true;
    }

    /**
     * Looks up the SP by id in the config repository and passes the lookup result, unchecked, to
     * the manager together with lastData.
     */
    public static void confirm(long spId, String lastData) {
        SpInfo sp = ZePayManager.getInstance().getConfigRepo().findSpInfo(spId);
        ZePayManager.getInstance().confirmPayment(sp, lastData);
    }

    public static void addListener(IPayListener listener) {
        ZePayManager.getInstance().addPayListener(listener);
    }

    public static void removeListener(IPayListener listener) {
        ZePayManager.getInstance().removePayListener(listener);
    }

    /**
     * 设置测试模式
     *
     * @param isTest 是否测试
     */
    public static void setTest(boolean isTest) {
        // Writes the static ApiUrls.useTestServer flag. init calls this with the same isTest value
        // that turns on debug and forced logging.
        ApiUrls.useTestServer = isTest;
    }

    /**
     * Callbacks registered through addListener. PayActivity's own implementation closes its screen
     * on onStart and onPayFail.
     */
    public interface IPayListener {
        void onStart(int spId, String orderId, String cpOrderId);

        void onPayProcess(int spId, String orderId, String cpOrderId, double amount);

        void onPayResult(int result, String orderId, String cpOrderId, double amount, String msg);

        void onPayFail(int result, String orderId, String cpOrderId);
    }
}
