/*
 * Holds one process-wide SDK state and drives both the config sync and the payment flow, reporting
 * every result to hosts on the main thread. initialize answers ICountryCB at once from a held
 * config; otherwise syncConfig fetches the key list on a pool thread, then sends an encrypted
 * profiles request, and onSyncEnd parses the answer on the main thread, picks the country and
 * answers the queued callbacks. startPayment posts the order, opens the web page and schedules the
 * Order as a polling Runnable on mainHandler. Each query round goes through handleAnswer, which
 * keeps polling while pending and ends the order on paid, failed or timeout. Every
 * EncryptedRequest takes its key from this manager through getKey and getIndex, so a key sync must
 * finish before any request.
 */
package payconfig;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.core.CoreUtil;
import com.transsion.core.pool.TranssionPoolManager;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.zepay.ICountryCB;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.ZePay.IPayListener;
import com.transsion.zepay.activity.ResultActivity;
import com.transsion.zepay.activity.WebViewActivity;
import com.transsion.zepay.bean.PWDInfo;
import com.transsion.zepay.bean.SPConfirmResult;
import com.transsion.zepay.bean.SPQueryResult;
import com.transsion.zepay.bean.SPResultBean;
import com.transsion.zepay.bean.ZePayResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's state: keys and merchant config synced from the payment server, the chosen
 * country and currency, the current order and its polling, and the host's pay listeners.
 * Everything reported to Callback, ICountryCB and the listeners runs on the main thread.
 */
public class ZePayManager implements EncryptedRequest.KeyProvider {

    /**
     * Receives sync outcomes on the main thread: onSyncFailed after any sync error, onInitialized
     * after a parsed answer with whether a country was found, and onDataUpdated after
     * setCountryCode.
     */
    public interface Callback {
        void onSyncFailed();

        void onDataUpdated();

        void onInitialized(boolean succ);
    }

    /**
     * Values of SPResultBean.paymentResult that handleAnswer tests; any value other than PAID or
     * PENDING is treated as a failure, and FAILED is also the code sent to listeners on that path.
     */
    private static final int PAID = 0;
    private static final int FAILED = 1;
    private static final int PENDING = 2;

    /**
     * Built lazily with double-checked locking in getInstance; volatile so a thread never sees a
     * partly built manager.
     */
    private static volatile ZePayManager instance;

    /**
     * Sync results, request answers and order polling are all posted here, so the same queue that
     * runs an Order round is the one stopPolling removes it from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final Random random = new Random();
    /**
     * Guarded by its own lock; loops iterate over the copy from getPayListeners, so a listener may
     * add or remove itself during a callback.
     */
    private final ArrayList<IPayListener> payListeners = new ArrayList<>();
    /**
     * Callbacks waiting for a running sync; answerAll empties it each time a sync ends.
     */
    private final ArrayList<ICountryCB> countryCallbacks = new ArrayList<>();

    private String appKey = "";
    private String cpId = "";
    /**
     * Starts empty and is replaced only by a config that parsed without a reason, so a broken
     * answer leaves the earlier config in use.
     */
    private PayConfig config = new PayConfig();
    /**
     * The failure reason of the last parse, or the JSON exception's message; empty after a good
     * parse.
     */
    private String configData = "";
    /**
     * Null until the first key sync succeeds; getKey and getIndex read it directly.
     */
    private PWDInfo pwdInfo;
    /**
     * Set when a sync starts and cleared on the main thread when it ends, so only one sync runs at
     * a time.
     */
    private boolean syncing;
    /**
     * Empty means the country is picked by the SIM's MCC instead of by code.
     */
    private String userCountry = "";
    private String currency = "";
    private CountryInfo countryInfo;
    private Callback callback;
    /**
     * The order being polled, or null; handleAnswer compares against it by identity to drop
     * answers for older orders.
     */
    private Order order;

    public static ZePayManager getInstance() {
        if (instance == null) {
            synchronized (ZePayManager.class) {
                if (instance == null) {
                    instance = new ZePayManager();
                }
            }
        }
        return instance;
    }

    private ZePayManager() {
    }

    public ZePayManager setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ZePayManager setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getCpId() {
        return cpId;
    }

    public PayConfig getConfigRepo() {
        return config;
    }

    public String getConfigData() {
        return configData;
    }

    public void selectCountry(String code) {
        userCountry = code;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public CountryInfo getCountryInfo() {
        return countryInfo;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void addPayListener(IPayListener listener) {
        synchronized (payListeners) {
            if (listener != null && !payListeners.contains(listener)) {
                payListeners.add(listener);
            }
        }
    }

    public void removePayListener(IPayListener listener) {
        synchronized (payListeners) {
            payListeners.remove(listener);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers iterate without holding it.
     */
    public ArrayList<IPayListener> getPayListeners() {
        synchronized (payListeners) {
            return new ArrayList<>(payListeners);
        }
    }

    /**
     * Only clears ImageLoader's views; listeners, config and any running order stay as they are.
     */
    public void release() {
        ImageLoader.getInstance().clearImageViews();
    }

    /**
     * keyIndex is the value getIndex handed out for the same request, so the key matches the index
     * sent with it.
     */
    @Override
    public String getKey(int keyIndex) {
        return pwdInfo.data.keys.get(keyIndex).base64;
    }

    /**
     * A random index in [0, size): with three keys it is 0, 1 or 2. An empty key list makes
     * Random.nextInt throw IllegalArgumentException.
     */
    @Override
    public int getIndex() {
        return random.nextInt(pwdInfo.data.keys.size());
    }

    /**
     * With a config held, the country is picked now; otherwise it is picked when a sync ends.
     */
    public void initialize(ICountryCB cb) {
        // A held config answers without network, with 0 or NOT_IN_PROFILE; when called on the main
        // thread, answer runs the callback before initialize returns.
        if (config.getProfiles().size() > 0) {
            answer(cb, pickCountry() ? 0 : ICountryCB.NOT_IN_PROFILE);
            return;
        }
        // Queued for onSyncEnd; if a sync is already running, syncConfig returns early and this
        // callback is answered by that sync.
        if (cb != null) {
            countryCallbacks.add(cb);
        }
        syncConfig();
    }

    public void syncConfig() {
        // A call made while a sync runs is dropped rather than starting a second one.
        if (syncing) {
            return;
        }
        syncing = true;
        // The network calls run on a pool thread; only onSyncEnd touches shared state, and it does
        // so on the main thread.
        TranssionPoolManager.getInstance(3).addTask(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrls.getKeysUrl()).openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    // code stays 0 if connecting throws, which the catch maps to NET_ERR; an
                    // exception after a status arrived, such as unparseable JSON, maps to
                    // SERVER_ERR. A stopped server refuses the connection, so code is 0 and the
                    // host gets NET_ERR.
                    code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        onSyncEnd(ICountryCB.SERVER_ERR, null);
                        return;
                    }
                    // The parsed key list becomes what getKey and getIndex serve to every later
                    // EncryptedRequest, including the profiles request below.
                    pwdInfo = gson.fromJson(readAll(conn), PWDInfo.class);
                    conn.disconnect();
                } catch (Exception e) {
                    PayLog.log.e("keys: " + e);
                    onSyncEnd(code == 0 ? ICountryCB.NET_ERR : ICountryCB.SERVER_ERR, null);
                    return;
                }
                // Profiles are requested only after the keys arrived, because that request is
                // encrypted with them.
                requestProfiles();
            }
        });
    }

    private void requestProfiles() {
        // The server is sent the SIM's MCC; a success passes the raw body to onSyncEnd, and a
        // failure becomes NET_ERR when no HTTP status came back, SERVER_ERR otherwise.
        request(ApiUrls.getProfilesUrl())
                .addStringParam("mcc", PayStats.mccCode)
                .setCallback(new EncryptedRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int responseCode, String response) {
                        onSyncEnd(0, response);
                    }

                    @Override
                    public void onFailure(int responseCode, String response) {
                        onSyncEnd(responseCode == 0 ? ICountryCB.NET_ERR : ICountryCB.SERVER_ERR, null);
                    }
                }).send();
    }

    /**
     * Posted to the main thread so syncing, config and countryInfo change only there.
     */
    private void onSyncEnd(final int error, final String response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before any callback runs, so a callback may start a new sync.
                syncing = false;
                // On error the held config and country stay unchanged, and every waiting callback
                // gets the same error code.
                if (error != 0) {
                    if (callback != null) {
                        callback.onSyncFailed();
                    }
                    answerAll(error);
                    return;
                }
                // Parsed into a fresh PayConfig so a failed parse never leaves a half-filled
                // config in use; a null or empty reason means success.
                PayConfig newConfig = new PayConfig();
                String reason;
                try {
                    reason = newConfig.parseJson(new JSONObject(response).getJSONObject("data").toString());
                } catch (JSONException e) {
                    reason = e.getMessage();
                }
                configData = reason;
                if (TextUtils.isEmpty(reason)) {
                    config = newConfig;
                }
                // Runs even after a failed parse, against the config kept from before.
                boolean found = pickCountry();
                if (callback != null) {
                    callback.onInitialized(found);
                }
                // A parse reason wins as CP_DATA_ERR; otherwise 0 or NOT_IN_PROFILE. MCC "620"
                // with a good config gives NOT_IN_PROFILE because no country matches.
                answerAll(!TextUtils.isEmpty(reason) ? ICountryCB.CP_DATA_ERR : found ? 0 : ICountryCB.NOT_IN_PROFILE);
            }
        });
    }

    /**
     * A code chosen through selectCountry overrides the SIM: with userCountry "" and MCC "621" the
     * country comes from findCountryByMcc. The SPs are then narrowed to the current amount and
     * currency.
     */
    private boolean pickCountry() {
        countryInfo = TextUtils.isEmpty(userCountry)
                ? config.findCountryByMcc(PayStats.mccCode) : config.findCountryByCode(userCountry);
        filterChannels();
        return countryInfo != null;
    }

    /**
     * Copying and clearing before answering means a callback queued during the loop waits for the
     * next sync and no callback is answered twice.
     */
    private void answerAll(int error) {
        ArrayList<ICountryCB> cbs = new ArrayList<>(countryCallbacks);
        countryCallbacks.clear();
        for (ICountryCB cb : cbs) {
            answer(cb, error);
        }
    }

    /**
     * The country code is read now, on the calling thread, so a later country change does not
     * alter what this callback receives; it is only used when error is 0.
     */
    private void answer(final ICountryCB cb, final int error) {
        if (cb == null) {
            return;
        }
        final String code = countryInfo == null ? null : countryInfo.getCountryCode();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (error == 0) {
                    cb.onResult(code);
                } else {
                    cb.onFail(error);
                }
            }
        });
    }

    /**
     * An unknown code sets countryInfo to null, filterChannels then does nothing, and
     * onDataUpdated still fires.
     */
    public void setCountryCode(String code) {
        countryInfo = config.findCountryByCode(code);
        filterChannels();
        if (callback != null) {
            callback.onDataUpdated();
        }
    }

    /**
     * Keeps the country's SPs whose profile has the currency with the amount inside its range.
     */
    public void filterChannels() {
        // Each call rebuilds from getAllSpInfos, so repeated calls with new amounts do not narrow
        // an already narrowed list. Both bounds are inclusive: with min "100" and max "20000",
        // amounts 100 and 20000 keep the SP and 99 drops it. An SP without a profile or without
        // the currency is dropped.
        if (countryInfo == null) {
            return;
        }
        ArrayList<SpInfo> sps = new ArrayList<>();
        for (SpInfo sp : countryInfo.getAllSpInfos()) {
            ProfileInfo profile = config.findProfile(countryInfo.getCountryCode(), sp.getId());
            CurrencyInfo ci = profile == null ? null : profile.findCurrencyInfo(currency);
            if (ci != null && Double.parseDouble(ci.getMin()) <= PayStats.amount
                    && PayStats.amount <= Double.parseDouble(ci.getMax())) {
                sps.add(sp);
            }
        }
        countryInfo.setSpInfos(sps);
        // The selection resets to the first kept SP, so an earlier pick is not carried over.
        countryInfo.setSelectedIndex(0);
    }

    /**
     * Needs a country with a selected SP. The account is saved under display name plus SP id, such
     * as "Nigeria7", as email and raw phone joined by a tab.
     */
    public void startPayment(String email, String phone, final String cpOrderId, final double amount, String rawPhone) {
        final SpInfo sp = countryInfo.getSelectedSpInfo();
        SharedPreferencesUtil.getInstance("zepay_account_file")
                .putString(countryInfo.getDisplayName() + sp.getId(), email + "\t" + rawPhone);
        request(sp.getPaymentUrl())
                .addStringParam("cpOrderId", cpOrderId)
                .addParam("amount", amount)
                .addStringParam("currency", currency)
                .addStringParam("countryCode", countryInfo.getCountryCode())
                .addParam("spId", sp.getId())
                .addStringParam("email", email)
                .addStringParam("phone", phone)
                .setCallback(new MainCallback() {
                    @Override
                    void onAnswer(int responseCode, String response) {
                        // An unparseable answer reports the HTTP code and raw body; a parsed
                        // non-zero status reports the server's status and message. The order id is
                        // 0 because none exists yet.
                        ZePayResult result = parse(response, ZePayResult.class);
                        if (result == null || result.status != 0 || result.data == null) {
                            notifyPayFail(result == null ? responseCode : result.status, 0L,
                                    result == null ? response : result.message);
                            return;
                        }
                        // Set before listeners run and polling starts, so handleAnswer's identity
                        // check matches this order.
                        order = new Order(sp, result.data.orderId, cpOrderId, amount);
                        for (IPayListener l : getPayListeners()) {
                            l.onStart((int) sp.getId(), String.valueOf(order.orderId), cpOrderId);
                        }
                        Intent intent = new Intent(CoreUtil.getContext(), WebViewActivity.class);
                        intent.putExtra("pay_web_url", result.data.webUrl);
                        openActivity(intent);
                        // The first query waits roundStart seconds; later rounds are spaced by
                        // roundInterval in Order.run.
                        mainHandler.postDelayed(order, sp.getRoundStart() * 1000L);
                    }
                }).send();
    }

    /**
     * Sends the SP's last data for the current order; the answer is handled as a query answer.
     */
    public void confirmPayment(SpInfo sp, String lastData) {
        // The order is captured now, so an answer that arrives after a newer order has started is
        // dropped by handleAnswer. A non-zero status or unparseable answer is ignored and polling
        // goes on.
        final Order current = order;
        if (current == null) {
            return;
        }
        request(sp.getPaymentUrl())
                .addParam("orderId", current.orderId)
                .addStringParam("lastData", lastData)
                .setCallback(new MainCallback() {
                    @Override
                    void onAnswer(int responseCode, String response) {
                        SPConfirmResult result = parse(response, SPConfirmResult.class);
                        if (result != null && result.status == 0) {
                            handleAnswer(current, result.data);
                        }
                    }
                }).send();
    }

    /**
     * Polling stops first so no further round runs for the failed order; orderId is 0 when no
     * order was created.
     */
    public void notifyPayFail(int code, long orderId, String msg) {
        stopPolling();
        for (IPayListener l : getPayListeners()) {
            l.onPayFail(code, String.valueOf(orderId), msg);
        }
    }

    /**
     * removeCallbacks cancels only a round that is still waiting; the answer to a round already
     * sent is dropped later because order is now null.
     */
    private void stopPolling() {
        if (order != null) {
            mainHandler.removeCallbacks(order);
            order = null;
        }
    }

    /**
     * Returns true when the answer ends the order: paid or failed.
     */
    private boolean handleAnswer(Order o, SPResultBean data) {
        // An answer for an order that is no longer current returns true, so that order's loop
        // stops rescheduling itself.
        if (o != order) {
            return true;
        }
        // Null data from a failed query counts as unfinished, so the Order retries until roundMax.
        if (data == null) {
            return false;
        }
        String orderId = String.valueOf(o.orderId);
        // Pending tells listeners on every round and keeps polling.
        if (data.paymentResult == PENDING) {
            for (IPayListener l : getPayListeners()) {
                l.onPayProcess((int) o.sp.getId(), orderId, o.cpOrderId, o.amount);
            }
            return false;
        }
        // Paid reports result 0 and opens ResultActivity without a result extra; every other value
        // takes the failure path.
        if (data.paymentResult == PAID) {
            stopPolling();
            for (IPayListener l : getPayListeners()) {
                l.onPayResult(0, orderId, o.cpOrderId, o.amount, data.message);
            }
            showResult(o, null);
        } else {
            finishFailed(o, data.message);
        }
        return true;
    }

    private void finishFailed(Order o, String message) {
        notifyPayFail(FAILED, o.orderId, message);
        showResult(o, message);
    }

    /**
     * The "result" extra is put only on failure, so its absence marks a paid order for
     * ResultActivity.
     */
    private void showResult(Order o, String failMessage) {
        Intent intent = new Intent(CoreUtil.getContext(), ResultActivity.class);
        intent.putExtra("amount_id", o.amount);
        intent.putExtra("cp_order_id", o.cpOrderId);
        intent.putExtra("order_id", String.valueOf(o.orderId));
        if (failMessage != null) {
            intent.putExtra("result", failMessage);
        }
        openActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets an activity start from the application context. When
     * ZePay.hostShow is false the intent is stored in ZePay.backIntent instead, and a later intent
     * replaces an earlier one.
     */
    private void openActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ZePay.hostShow) {
            CoreUtil.getContext().startActivity(intent);
        } else {
            ZePay.backIntent = intent;
        }
    }

    /**
     * A POST to the payment server that carries the merchant's appKey and cpId.
     */
    private EncryptedRequest request(String url) {
        // Every request carries appKey and cpId and uses this manager as key provider, so it needs
        // a completed key sync.
        return new EncryptedRequest().setUrl(url).setPostMethod().setKeyProvider(this)
                .addStringParam("appKey", appKey)
                .addStringParam("cpId", cpId);
    }

    /**
     * Any Gson exception gives null, which every caller treats as a failed answer.
     */
    private <T> T parse(String response, Class<T> clazz) {
        try {
            return gson.fromJson(response, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On the main thread the task runs inline instead of being posted, so it finishes before
     * runOnMain returns.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Lines are joined without their line breaks, which leaves a JSON body intact.
     */
    private static String readAll(HttpURLConnection conn) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Hands an answer, or a failure with its message, to the main thread.
     */
    private abstract class MainCallback implements EncryptedRequest.ResultCallback {
        abstract void onAnswer(int responseCode, String response);

        @Override
        public void onSuccess(int responseCode, String response) {
            post(responseCode, response);
        }

        @Override
        public void onFailure(int responseCode, String response) {
            post(responseCode, response);
        }

        private void post(final int responseCode, final String response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAnswer(responseCode, response);
                }
            });
        }
    }

    /**
     * The current order; as a Runnable it is one query round.
     */
    private class Order implements Runnable {
        final SpInfo sp;
        final long orderId;
        final String cpOrderId;
        final double amount;
        /**
         * Counts the queries sent for this order, compared against the SP's roundMax.
         */
        int rounds;

        Order(SpInfo sp, long orderId, String cpOrderId, double amount) {
            this.sp = sp;
            this.orderId = orderId;
            this.cpOrderId = cpOrderId;
            this.amount = amount;
        }

        @Override
        public void run() {
            // Counted when the round starts: with roundMax 3, rounds 1 and 2 reschedule on a
            // pending answer, and a pending third answer gives 3 < 3 false, ending the order as
            // "Payment timed out".
            rounds++;
            request(sp.getQueryUrl())
                    .addParam("orderId", orderId)
                    .setCallback(new MainCallback() {
                        @Override
                        void onAnswer(int responseCode, String response) {
                            SPQueryResult result = parse(response, SPQueryResult.class);
                            // A non-zero status or unparseable answer is passed as null, so it
                            // costs a round like a pending answer.
                            boolean done = handleAnswer(Order.this, result == null || result.status != 0 ? null : result.data);
                            if (done) {
                                return;
                            }
                            if (rounds < sp.getRoundMax()) {
                                mainHandler.postDelayed(Order.this, sp.getRoundInterval() * 1000L);
                            } else {
                                finishFailed(Order.this, "Payment timed out");
                            }
                        }
                    }).send();
        }
    }
}
