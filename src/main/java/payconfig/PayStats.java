/*
 * Collects app, device and payment context into static fields and builds analytics events from
 * them, which are submitted through AthenaCust. init() fills the app and device fields; until it
 * runs, those string fields are null. Other statics such as amount, email and spId are assigned
 * elsewhere and read at the moment a builder method runs. Each EventBuilder fills two Bundles,
 * event data and page parameters, through with-methods or a preset. One track method then submits
 * both with a fixed event id, page URL, page id and previous page URL.
 */
package payconfig;

import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.athenacust.AthenaCust;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.WebViewActivity;

import java.util.Locale;

public class PayStats {
    /**
     * package name, 包名
     */
    private static String pkgName;

    /**
     * app version code, 当前版本号
     */
    private static int versionCode;

    /**
     * sdk version，支付sdk版本
     */
    private static String sdkVersion;

    /**
     * Api Key
     */
    private static String apiKey;

    /**
     * 渠道
     */
    private static String channelName;

    /**
     * CP id
     */
    private static String merchantCode;

    /**
     * 国家编号
     */
    static String mccCode = "";

    /**
     * 运营商编号
     */
    private static String mncCode = "";

    /**
     * 支付类型
     */
    static int ctnType;

    /**
     * 运营方式
     */
    static int spnType;

    /**
     * 货币
     */
    private static String currency;

    /**
     * 国家
     */
    private static String country;

    /**
     * 语言
     */
    private static String language;

    /**
     * 国家码
     */
    private static String locCode = "";

    /**
     * Read by withCode when the event is built; like the other mutable statics below, the value
     * sent is whatever was assigned last.
     */
    static int code;

    public static String email;

    public static String phone;

    /**
     * 金额
     */
    public static double amount = 0.00;

    public static String enName;

    public static long spId;

    /**
     * Sent as a string by withCount, e.g. 3 becomes "3".
     */
    static int count;

    static long time;

    /**
     * Copies the app key and CP id from ZePayManager once, so it must run after they are set
     * there, and later changes there are not seen here.
     */
    public static void init() {
        pkgName = AppUtil.getPkgName();
        versionCode = AppUtil.getVersionCode();
        sdkVersion = "1";
        // apiKey and channelName both take the app key, so the apikey and cn parameters carry the
        // same value.
        apiKey = ZePayManager.getInstance().getAppKey();
        channelName = ZePayManager.getInstance().getAppKey();
        merchantCode = ZePayManager.getInstance().getCpId();
        String simOperator = DeviceInfo.getSimOperator();
        // Takes the first three characters as mcc, e.g. "62130" gives "621"; a string of exactly
        // three characters sets only mcc.
        if(!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            mccCode = simOperator.substring(0,3);
        }
        // mnc keeps the whole operator string, not just the part after mcc, so "62130" gives mnc
        // "62130"; shorter or empty strings leave both codes at their previous values.
        if(!TextUtils.isEmpty(simOperator) && simOperator.length() > 3) {
            mncCode = simOperator;
        }
        // Country comes from the app's resource configuration and language from the default
        // locale, so the two can come from different sources.
        country = CoreUtil.getContext().getResources().getConfiguration().locale.getCountry();
        language = Locale.getDefault().getLanguage();

    }

    public static EventBuilder newEventBuilder() {
        return new EventBuilder();
    }


    public static class EventBuilder {
        /**
         * eventData becomes the event payload and pageParams the page parameters; trackCommon and
         * trackEvent merge the second into the first when no page id is set.
         */
        private Bundle eventData = new Bundle();
        private Bundle pageParams = new Bundle();
        /**
         * All four stay null unless they are set through setAppId, setPageId or a preset; appId is
         * passed to every AthenaCust call.
         */
        private String appId, pageUrl, prePageUrl, pageId;

        private EventBuilder() {}

        public EventBuilder addParam(String key, String value) {
            pageParams.putString(key, value);
            return this;
        }

        public EventBuilder withPackage() {
            pageParams.putString("pkg", pkgName);
            return this;
        }

        public EventBuilder withVersion() {
            pageParams.putString("ver", versionCode + "");
            return this;
        }

        public EventBuilder withSdk() {
            pageParams.putString("sdk", sdkVersion);
            return this;
        }

        private EventBuilder withApiKey() {
            pageParams.putString("apikey", apiKey);
            return this;
        }

        private EventBuilder withChannel() {
            pageParams.putString("cn", channelName);
            return this;
        }

        private EventBuilder withMerchantCode() {
            pageParams.putString("cp", merchantCode);
            return this;
        }

        private EventBuilder withMcc() {
            pageParams.putString("mcc", mccCode);
            return this;
        }

        private EventBuilder withMnc() {
            pageParams.putString("mnc", mncCode);
            return this;
        }

        private EventBuilder withAmount() {
            // Concatenating a double keeps the decimal point, e.g. an amount of 5 is sent as
            // "5.0".
            pageParams.putString("amount", amount + "");
            return this;
        }

        public EventBuilder withResult(int res) {
            eventData.putInt("result", res);
            return this;
        }

        EventBuilder withCode() {
            eventData.putInt("code", code);
            return this;
        }

        EventBuilder withCtnType() {
            eventData.putInt("ctn", ctnType);
            return this;
        }

        EventBuilder withSpnType() {
            eventData.putInt("spn", spnType);
            return this;
        }

        /**
         * Also overwrites the shared static currency, so the value outlives this builder.
         */
        public EventBuilder withDefaultCurrency() {
            currency = ZePayManager.getInstance().getCurrency();
            eventData.putString("cur", currency);
            return this;
        }

        public EventBuilder withCurrency(String cur) {
            currency = cur;
            eventData.putString("cur", cur);
            return this;
        }

        EventBuilder withCountry() {
            eventData.putString("p_cty", country);
            return this;
        }

        EventBuilder withLanguage() {
            eventData.putString("p_lan", language);
            return this;
        }

        public EventBuilder withName(String name) {
            eventData.putString("name", name);
            return this;
        }

        EventBuilder withLocCode() {
            eventData.putString("locCode", locCode);
            return this;
        }

        public EventBuilder withDefaultCc() {
            // Leaves cc out entirely when no country info is available.
            if(ZePayManager.getInstance().getCountryInfo() != null) {
                eventData.putString("cc", ZePayManager.getInstance().getCountryInfo().getAreaCode());
            }
            return this;
        }

        public EventBuilder withCc(String cc) {
            eventData.putString("cc", cc);
            return this;
        }

        public EventBuilder withEmail() {
            eventData.putString("email", email);
            return this;
        }

        public EventBuilder withPhone() {
            eventData.putString("phone", phone);
            return this;
        }

        public EventBuilder withEname() {
            eventData.putString("ename", enName);
            return this;
        }

        public EventBuilder withSpId() {
            eventData.putLong("spId", spId);
            return this;
        }

        EventBuilder withOrder(String order) {
            eventData.putString("order", order);
            return this;
        }

        EventBuilder withCount() {
            eventData.putString("count", count + "");
            return this;
        }

        EventBuilder withTime() {
            eventData.putLong("time", time);
            return this;
        }

        public EventBuilder setAppId(String id) {
            this.appId = id;
            return this;
        }

        EventBuilder setPageId(String id) {
            this.pageId = id;
            return this;
        }

        /**
         * Sets no page id or page URL and adds country and language instead of amount, so
         * trackCommon and trackEvent fold these parameters into the event data.
         */
        public EventBuilder presetCommon() {
            withPackage()
                .withVersion()
                .withSdk()
                .withApiKey()
                .withChannel()
                .withMerchantCode()
                .withMcc()
                .withMnc()
                .withCountry()
                .withLanguage();
            return this;
        }

        /**
         * Sets the page URL to PayActivity and the page id to zp_paymethod; the previous page URL
         * stays null.
         */
        public EventBuilder presetPaymentMethod() {
            pageUrl = PayActivity.class.getName();
            withPackage()
                .withVersion()
                .withSdk()
                .withApiKey()
                .withChannel()
                .withMerchantCode()
                .withMcc()
                .withMnc()
                .withAmount()
                .setPageId("zp_paymethod");
            return this;
        }

        public EventBuilder presetPayWeb() {
            pageUrl = WebViewActivity.class.getName();
            prePageUrl = PayActivity.class.getName();
            withPackage()
                .withVersion()
                .withSdk()
                .withApiKey()
                .withChannel()
                .withMerchantCode()
                .withMcc()
                .withMnc()
                .withAmount()
                .setPageId("zp_payweb");
            return this;
        }

        /**
         * Uses the same page URLs as presetPayWeb; only the page id differs.
         */
        public EventBuilder presetPayResult() {
            pageUrl = WebViewActivity.class.getName();
            prePageUrl = PayActivity.class.getName();
            withPackage()
                .withVersion()
                .withSdk()
                .withApiKey()
                .withChannel()
                .withMerchantCode()
                .withMcc()
                .withMnc()
                .withAmount()
                .setPageId("zp_payresult");
            return this;
        }

        /**
         * Submits the event data and page parameters as a click under its own fixed event id.
         */
        public void trackClick() {
            new AthenaCust(appId, 10438001).trackClick(eventData, null)
                .setPageParam(pageParams)
                .setPageUrl(pageUrl)
                .setPageId(pageId)
                .setPrePageUrl(prePageUrl)
                .submit();
        }

        /**
         * isIn decides which of the first two time arguments gets the current time and sets the
         * other to 0, e.g. entering passes (now, 0) and leaving passes (0, now).
         */
        public void trackPageView(boolean isIn) {
            new AthenaCust(appId, 10439001)
                .trackPV(isIn ? System.currentTimeMillis() : 0, !isIn ? System.currentTimeMillis() : 0, 0, eventData)
                .setPageParam(pageParams)
                .setPageUrl(pageUrl)
                .setPageId(pageId)
                .setPrePageUrl(prePageUrl)
                .submit();
        }

        public void trackCommon() {
            // Without a page id, every page parameter is moved into the event data and the page
            // Bundle is emptied before submitting.
            if (TextUtils.isEmpty(pageId)) {
                eventData.putAll(pageParams);
                pageParams.clear();
            }
            new AthenaCust(appId, 10437001).trackCommon(eventData, null)
                .setPageParam(pageParams)
                .setPageUrl(pageUrl)
                .setPageId(pageId)
                .setPrePageUrl(prePageUrl)
                .submit();
        }

        /**
         * Works like trackCommon, but the caller chooses the event id.
         */
        public void trackEvent(int eventId) {
            if (TextUtils.isEmpty(pageId)) {
                eventData.putAll(pageParams);
                pageParams.clear();
            }
            new AthenaCust(appId, eventId).trackCommon(eventData, null)
                .setPageParam(pageParams)
                .setPageUrl(pageUrl)
                .setPageId(pageId)
                .setPrePageUrl(prePageUrl)
                .submit();
        }

    }
}
