/*
 * Shows the outcome of a payment: merchant logo and name, amount, order ids and pay method, plus
 * either the failure text or the time of completion. The mere presence of the result intent extra
 * marks a failure. loadAds then fetches ads on a pool thread, fills adItems and posts to handler.
 * On the main thread, handler builds one image and one dot per ad, starts a looping pager and runs
 * a timer thread that advances it every two seconds until onDestroy clears running. onClick
 * retries the payment with the same amount and order id, or simply closes.
 */
package com.transsion.zepay.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.core.pool.TranssionPoolManager;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import payconfig.ApiUrls;
import payconfig.ImageLoader;
import payconfig.PayConfig;
import payconfig.PayLog;
import payconfig.PayStats;
import payconfig.PayUtils;
import payconfig.ZePayManager;

public class ResultActivity extends Activity implements ViewPager.OnPageChangeListener,  View.OnClickListener{
    /**
     * Kept from the intent so a retry in onClick can pay the same amount again.
     */
    double amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        RecyclingImageView cpIcon = findViewById(R.id.imageView_cp);
        TextView cpName = findViewById(R.id.textView_cp);
        ImageView resultIcon = findViewById(R.id.imageView_result);
        TextView resultTip = findViewById(R.id.textView_result);
        TextView currency = findViewById(R.id.textView_currency);
        TextView amountText = findViewById(R.id.textView_amount);
        TextView cpOrderIdText = findViewById(R.id.textView_cp_order_id);
        TextView payMethod = findViewById(R.id.textView_pay_method);
        TextView orderIdText = findViewById(R.id.textView_order_id);
        TextView tip = findViewById(R.id.textView_tip);
        TextView info = findViewById(R.id.textView_info);

        // Without country or selected pay method info the screen keeps its layout placeholders and
        // skips the stats event and the ad request.
        if (ZePayManager.getInstance().getCountryInfo() == null || ZePayManager.getInstance().getCountryInfo().getSelectedSpInfo() == null) {
            return;
        }

        PayConfig payConfig = ZePayManager.getInstance().getConfigRepo();
        payConfig.getCpInfo().loadLogo(cpIcon);
        cpName.setText(payConfig.getCpInfo().getProductName());
        currency.setText(ZePayManager.getInstance().getCurrency());

        // Falls back to 0 when the amount extra is missing.
        amount = getIntent().getDoubleExtra("amount_id", 0);
        amountText.setText(PayUtils.formatPrice(amount));
        cpOrderIdText.setText(getIntent().getStringExtra("cp_order_id"));
        orderIdText.setText(getIntent().getStringExtra("order_id"));
        payMethod.setText(ZePayManager.getInstance().getCountryInfo().getSelectedSpInfo().getSpName());

        // Only the extra's presence decides failure; its text becomes the tip line.
        if (getIntent().hasExtra("result")) {
            resultIcon.setImageResource(R.drawable.pay_fail);
            resultTip.setText(R.string.payment_failed);
            currency.setTextColor(getResources().getColor(R.color.pay_fail));
            amountText.setTextColor(getResources().getColor(R.color.pay_fail));
            info.setText(R.string.pay_fail_tip);
            tip.setText(getIntent().getStringExtra("result"));
            PayStats.newEventBuilder().presetPayResult().withResult(1).setAppId("zp_payresult_pv").trackPageView(true);
        } else {
            resultIcon.setImageResource(R.drawable.pay_success);
            resultTip.setText(R.string.payment_successful);
            currency.setTextColor(getResources().getColor(R.color.pay_success));
            amountText.setTextColor(getResources().getColor(R.color.pay_success));
            info.setText(R.string.pay_success_time);
            Date date = new Date();

            // Shows the device's current time at the moment this screen opens, formatted for the
            // default locale.
            tip.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(date));
            // Retry is hidden on success, so button_again is only clickable after a failure.
            findViewById(R.id.button_again).setVisibility(View.GONE);
            PayStats.newEventBuilder().presetPayResult().withResult(0).setAppId("zp_payresult_pv").trackPageView(true);
        }

        loadAds();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZePayManager.getInstance().release();
        // Stops the ad timer thread at its next check of the loop condition.
        running = false;
        PayStats.newEventBuilder().presetPayResult().setAppId("zp_payresult_pv").trackPageView(false);
    }

    @Override
    public void onClick(View view) {
        // Finishes this screen before starting the new payment with the stored amount, the same
        // merchant order id, and the country code and currency held by the manager; the retry is
        // skipped when country info is gone.
        if (view.getId() == R.id.button_again) {
            ResultActivity.this.finish();
            if (ZePayManager.getInstance().getCountryInfo() != null)
                ZePay.startPay(amount, getIntent().getStringExtra("cp_order_id"), ZePayManager.getInstance().getCountryInfo().getCountryCode(), ZePayManager.getInstance().getCurrency());
        }

        if (view.getId() == R.id.button_home || view.getId() == R.id.imageView_close) {
            ResultActivity.this.finish();
        }
    }

    /**
     * One ad from the response: the image URL and the URL opened on click.
     */
    class AdItem {
        String picture;
        String jumpUrl;

        public AdItem(String pic, String url) {
            picture = pic;
            jumpUrl = url;
        }
    }

    /**
     * Filled on the pool thread by requestAds and read on the main thread by showAds and the pager
     * adapter.
     */
    ArrayList<AdItem> adItems = new ArrayList<>();

    /**
     * POSTs params (an empty body when null) and, on HTTP 200, parses the body as a JSON array of
     * objects with picture and jumpUrl. It refills adItems and posts to handler. It returns the
     * raw body, or an empty string on failure; loadAds ignores the return value.
     */
    @TargetApi(19)
    String requestAds(String url, String params) {
        if (null == params)
            params = "";

        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        try {

            URL mUrl = new URL(url);
            connection = (HttpURLConnection) mUrl.openConnection();

            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Content-Length", String.valueOf(params.length()));
            connection.setRequestMethod("POST");
            // Read timeout 20 s, connect timeout 30 s.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);


            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.write(params);
            out.flush();
            out.close();

            // Any other status skips parsing and posting, and logs no stats event.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                PayStats.newEventBuilder().setAppId("zp_ad_req_ep")
                        .presetCommon()
                        .addParam("result", "success")
                        .addParam("url", url)
                        .trackEvent(10437003);

                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                is.close();

                PayLog.log.json(sb.toString());
                // Cleared before parsing. getString throws for an entry without picture or
                // jumpUrl, which lands in the catch before the message is sent, so no ads are
                // shown.
                adItems.clear();
                JSONArray jsonArray = new JSONArray(sb.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    adItems.add(new AdItem(jsonObject.getString("picture"), jsonObject.getString("jumpUrl")));
                }
                // An empty array still posts; startPages then returns before an adapter is set.
                handler.sendEmptyMessage(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            PayStats.newEventBuilder().setAppId("zp_ad_req_ep")
                    .presetCommon()
                    .addParam("result", e.getMessage())
                    .addParam("url", url)
                    .trackEvent(10437003);
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity and
     * handleMessage runs on the main thread. Every message, whatever its what, shows the current
     * adItems.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showAds(adItems);
        }
    };

    private void showAds(ArrayList<AdItem> ads) {
        PayStats.newEventBuilder().setAppId("zp_ad_show_ep")
                .presetCommon()
                .trackEvent(10437003);

        bindViews();
        setupPages(ads);
        startPages();

        // Timer thread: it sets running itself, then every 2 s posts a one-page advance to the UI
        // thread until onDestroy clears running or the activity is destroyed.
        new Thread() {
            public void run() {
                running = true;

                while (running && !isDestroyed()) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ResultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Advancing by one on an adapter of Integer.MAX_VALUE pages never runs
                            // out of pages in practice.
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    });

                }
            }
        }.start();
    }

    private void loadAds() {
        // Runs off the main thread, since the network request in requestAds may not run on it.
        TranssionPoolManager.getInstance(3).addTask(new Runnable() {
            @Override
            public void run() {
                // The same guard as onCreate, checked again because the manager's state may change
                // before the task runs.
                if (ZePayManager.getInstance().getCountryInfo() == null || ZePayManager.getInstance().getCountryInfo().getSelectedSpInfo() == null) {
                    return;
                }

                String countryCode = ZePayManager.getInstance().getCountryInfo().getCountryCode();
                long spId = ZePayManager.getInstance().getCountryInfo().getSelectedSpInfo().getId();

                // The ads URL is a format template filled with the country code and pay method id;
                // Locale.ENGLISH keeps the id in ASCII digits.
                requestAds(String.format(Locale.ENGLISH, ApiUrls.getAdsUrl(), countryCode, spId), null);
            }
        });
    }

    /**
     * Volatile because the main thread clears it while the timer thread reads it.
     */
    volatile boolean running = false;
    private ViewPager viewPager;

    private void bindViews() {
        viewPager = findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);

        pointContainer = findViewById(R.id.ll_point_container);
        descriptionView = findViewById(R.id.tv_desc);
    }

    /**
     * Carries the jump URL into the anonymous click handler through its constructor, since the
     * loop index in setupPages is not effectively final.
     */
    abstract class AdClickHandler implements View.OnClickListener {
        String url;

        AdClickHandler(String url) {
            this.url = url;
        }
    }

    /**
     * Builds one image and one dot per ad. descriptions is sized to match with empty strings, so
     * the indexes used in startPages and onPageSelected stay in range.
     */
    private void setupPages(ArrayList<AdItem> items) {
        descriptions = new String[items.size()];
        Arrays.fill(descriptions, "");

        PayLog.log.info("AD item size " + items.size());
        pageImages = new ArrayList<ImageView>();
        for (int i = 0; i < items.size(); i++) {
            ImageView image = new ImageView(this);
            image.setClickable(true);
            // A click logs the URL and opens it with ACTION_VIEW; startActivity throws if no
            // installed app handles that URL.
            image.setOnClickListener(new AdClickHandler(items.get(i).jumpUrl) {
                @Override
                public void onClick(View view) {

                    PayStats.newEventBuilder().setAppId("zp_ad_click_ep")
                            .presetCommon()
                            .addParam("url", url)
                            .trackEvent(10437003);


                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().load(image, items.get(i).picture);
            pageImages.add(image);

            PayLog.log.info("AD item url " + items.get(i).picture);

            View point = new View(this);
            point.setBackgroundResource(R.drawable.selector_bg_point);
            // Dots are 15 by 15 px, with a 10 px gap before every dot but the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            if (i != 0) {
                params.leftMargin = 10;
            }

            // Every dot starts disabled; the selector background shows the enabled one as
            // selected.
            point.setEnabled(false);
            pointContainer.addView(point, params);
        }
    }

    private ArrayList<ImageView> pageImages;
    private LinearLayout pointContainer;

    private String[] descriptions;
    private TextView descriptionView;

    private void startPages() {
        // No dots means no ads, so no adapter is set and the pager stays empty.
        if (pointContainer.getChildCount() == 0) {
            return;
        }

        pointContainer.getChildAt(0).setEnabled(true);

        descriptionView.setText(descriptions[0]);
        currentPoint = 0;
        // With three ads, 5000000 % 3 = 2, so the pager starts on the third ad; with two ads it
        // starts on the first.
        viewPager.setAdapter(new LoopPagerAdapter());

        // start far from zero so the pager can scroll in both directions
        viewPager.setCurrentItem(5000000);
    }


    /**
     * Reports Integer.MAX_VALUE pages and maps each page to an ad by taking the position modulo
     * the ad count, which needs pageImages to be non-empty.
     */
    class LoopPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, position 5000001 with three ads gives 5000001 % 3 = 0, the first ad.
            int newPosition = position % pageImages.size();

            final ImageView picture = pageImages.get(newPosition);
            ImageView imageView = picture;
            // A picture that already stands at another page (beside itself with fewer than three
            // ads, or at an old page that a far jump keeps) shows here in a view of its own.
            if (picture.getParent() != null) {
                imageView = new ImageView(ResultActivity.this);
                // The copy reloads its picture from adItems at the same index, and its click is
                // forwarded to the original so one handler logs and opens the URL.
                ImageLoader.getInstance().load(imageView, adItems.get(newPosition).picture);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        picture.performClick();
                    }
                });
            }
            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes whichever view instantiateItem returned, original or copy, which frees an
            // original for reuse on a later page.
            container.removeView((View) object);
        }
    }


    private int currentPoint = 0;

    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        System.out.println("onPageSelected: " + position);
        int newPosition = position % pageImages.size();  //position keeps increasing.
        // descriptions holds only empty strings, so this clears the text.
        descriptionView.setText(descriptions[newPosition]);

        // Turns off the dot lit before and turns on the new one; currentPoint records which is lit
        // for the next change.
        pointContainer.getChildAt(currentPoint).setEnabled(false);
        pointContainer.getChildAt(newPosition).setEnabled(true);

        currentPoint = newPosition;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }
}
