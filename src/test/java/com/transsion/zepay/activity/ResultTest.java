/*
 * Tests what follows a started order. Moving the main looper's clock forward lets the SDK's timed
 * status queries run against the test server, whose answers come back as process, result or fail
 * events, after which ResultActivity is started. The result page is then checked for its fields,
 * retry, close, ad carousel with its dots, confirm, a start held while no activity is resumed, and
 * listener removal. nextRound takes the total event count expected so far, not the count for one
 * round, and each started intent is taken from the app's queue once, so extra intents must be
 * drained before the one wanted.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.transsion.zepay.R;
import com.transsion.zepay.SdkTestBase;
import com.transsion.zepay.ZePay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import payconfig.ZePayManager;

@RunWith(RobolectricTestRunner.class)
public class ResultTest extends SdkTestBase {

    /** Lets the SDK's next query round run and waits for what it reports. */
    private void nextRound(int seconds, int events) {
        // idleFor fires the delayed posts that fall within those seconds, but the query itself
        // answers in the background, so the test then waits until the total count is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitFor(() -> this.events.size() >= events);
    }

    private ActivityController<ResultActivity> openResult(Intent intent) {
        // This checks that the SDK started the result page, then builds the page from that same
        // intent.
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    @Test
    public void pendingThenPaidReportsProgressAndResultAndShowsSuccess() {
        long orderId = startOrder();
        // Five seconds give the first query, which the server answers as pending.
        nextRound(5, 1);
        assertEquals("process " + orderId, events.get(0));
        server.markPaid(orderId);
        // Three more seconds give the next query, now paid, which raises the total to 2.
        nextRound(3, 2);
        assertEquals("result 0 " + orderId + " cp-1 1500.0 Payment successful", events.get(1));

        ActivityController<ResultActivity> controller = openResult(shadowOf(app).getNextStartedActivity());
        ResultActivity page = controller.get();
        assertEquals(app.getString(R.string.payment_successful), text(page, R.id.textView_result));
        assertEquals("Demo Shop", text(page, R.id.textView_cp));
        assertEquals("NGN", text(page, R.id.textView_currency));
        assertEquals("1500", text(page, R.id.textView_amount));
        assertEquals("cp-1", text(page, R.id.textView_cp_order_id));
        assertEquals(String.valueOf(orderId), text(page, R.id.textView_order_id));
        assertEquals("Mobile Wallet", text(page, R.id.textView_pay_method));
        // On success the tip shows the time as year.month.day hours:minutes:seconds.
        assertTrue(text(page, R.id.textView_tip).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, page.findViewById(R.id.button_again).getVisibility());
        // The merchant logo loads in the background, so the test waits for the drawable.
        waitFor(() -> ((ImageView) page.findViewById(R.id.imageView_cp)).getDrawable() != null);
        // The logging class writes the app id, event id and type first, so a pv-in entry for the
        // result page begins this way.
        assertTrue(ShadowLog.getLogsForTag("Athena").stream().anyMatch(l -> l.msg.startsWith("zp_payresult_pv 10439001 pv in")));
        click(page, R.id.button_home);
        assertTrue(page.isFinishing());
        controller.destroy();
    }

    @Test
    public void aFailedOrderShowsTheFailureWhoseRetryStartsAgainAndOutOfRoundsFails() {
        long orderId = startOrder();
        // The order is marked failed before the first round, so that round reports the fail
        // without any process event first.
        server.markFailed(orderId, "Card declined");
        nextRound(5, 1);
        assertEquals("fail 1 " + orderId + " Card declined", events.get(0));

        ActivityController<ResultActivity> controller = openResult(shadowOf(app).getNextStartedActivity());
        ResultActivity page = controller.get();
        assertEquals(app.getString(R.string.payment_failed), text(page, R.id.textView_result));
        assertEquals("Card declined", text(page, R.id.textView_tip));
        // Retry closes the result page and starts PayActivity with the same amount and cp order
        // id.
        click(page, R.id.button_again);
        assertTrue(page.isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1500.0, again.getDoubleExtra("amount", 0), 0);
        assertEquals("cp-1", again.getStringExtra("cp_order_id"));
        controller.destroy();

        // Events are cleared so the second order's counts start from zero.
        events.clear();
        PayActivity retry = Robolectric.buildActivity(PayActivity.class, again).setup().get();
        assertEquals("Nigeria", text(retry, R.id.textView_country));
        assertEquals("NGN", text(retry, R.id.textView_currency));
        click(retry, R.id.button_pay);
        waitFor(() -> !events.isEmpty());
        // remove(0) drops the start event, so the rounds below count only query events.
        long second = Long.parseLong(events.remove(0).split(" ")[2]);
        // The web page intent is discarded so that the next intent read is the result page.
        shadowOf(app).getNextStartedActivity();
        nextRound(5, 1);
        nextRound(3, 2);
        nextRound(3, 3);
        // The fourth round reports one more process and then, with the rounds used up, "Payment
        // timed out", so the total jumps from 3 to 5.
        nextRound(3, 5);
        assertEquals("[process " + second + ", process " + second + ", process " + second + ", process " + second
                + ", fail 1 " + second + " Payment timed out]", events.toString());
        page = openResult(shadowOf(app).getNextStartedActivity()).get();
        assertEquals("Payment timed out", text(page, R.id.textView_tip));
        click(page, R.id.imageView_close);
        assertTrue(page.isFinishing());
    }

    @Test
    public void resultPageShowsTheAdsLoopsThemAndATapOpensTheAd() {
        long orderId = startOrder();
        server.markPaid(orderId);
        nextRound(5, 1);
        ActivityController<ResultActivity> controller = openResult(shadowOf(app).getNextStartedActivity());
        ResultActivity page = controller.get();
        LinearLayout points = page.findViewById(R.id.ll_point_container);
        waitFor(() -> points.getChildCount() == 3);
        ViewPager pager = page.findViewById(R.id.viewpager);
        int first = pager.getCurrentItem();
        // The dot index is the pager item mod the ad count, e.g. item 4 with 3 ads lights dot 1.
        assertTrue(points.getChildAt(first % 3).isEnabled());
        // The pager turns by itself to the next item, and the lit dot moves with it.
        waitFor(() -> pager.getCurrentItem() == first + 1);
        assertTrue(points.getChildAt((first + 1) % 3).isEnabled());
        assertFalse(points.getChildAt(first % 3).isEnabled());
        ImageView picture = (ImageView) pager.getChildAt(0);
        waitFor(() -> picture.getDrawable() != null);
        picture.performClick();
        // Tapping an ad starts an activity from the page whose data is that ad's link.
        String url = shadowOf(page).getNextStartedActivity().getDataString();
        assertTrue(url, url.matches(".*/service/ads/[123]"));
        controller.destroy();
    }

    /** Opens a success page in the country, with its SP at index sp chosen, whose ads the stand-in serves. */
    private ActivityController<ResultActivity> openAds(String country, String currency, int sp) {
        assertEquals("NG", init(APP_KEY, "621"));
        assertTrue(ZePay.startPay(1500, "cp-1", country, currency));
        ZePayManager.getInstance().getCountryInfo().setSelectedIndex(sp);
        // Only the amount extra is given, so the page is built directly rather than through the
        // SDK's start.
        return Robolectric.buildActivity(ResultActivity.class, new Intent().putExtra("amount_id", 1500.0)).setup();
    }

    /** The page that stands at the pager's current item, or null. */
    private static ImageView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child is at the current item when its left edge equals item times pager width,
            // e.g. item 2 of a 720 px pager sits at 1440.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aSingleAdShowsOnTheCurrentPageAndSixAdsPageThroughAll() throws Exception {
        ResultActivity one = openAds("NG", "NGN", 1).get();
        ViewPager pager = one.findViewById(R.id.viewpager);
        waitFor(() -> ((LinearLayout) one.findViewById(R.id.ll_point_container)).getChildCount() == 1);
        // A nonzero width gives shownPage's position test meaning, since with width 0 every child
        // at left 0 would match.
        assertTrue(pager.getWidth() > 0);
        waitFor(() -> shownPage(pager) != null && shownPage(pager).getDrawable() != null);

        // The SDK state is reset so that openAds can init again for a second country.
        resetSdk();
        ResultActivity six = openAds("KE", "KES", 0).get();
        LinearLayout points = six.findViewById(R.id.ll_point_container);
        waitFor(() -> points.getChildCount() == 6);
        ViewPager sixPager = six.findViewById(R.id.viewpager);
        int first = sixPager.getCurrentItem();
        for (int i = 1; i <= 6; i++) {
            // Six steps from the first item light dots (first+i)%6 in turn, with i=6 wrapping back
            // to the first item's dot.
            sixPager.setCurrentItem(first + i);
            assertTrue(points.getChildAt((first + i) % 6).isEnabled());
        }
    }

    @Test
    public void adsArrivingAfterThePageClosedDoNotTurnIt() throws Exception {
        // The page has no extras and is destroyed before any ads are given to it.
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, new Intent()).setup();
        controller.pause().stop().destroy();
        ResultActivity page = controller.get();
        // An ad is added by hand and message 1 is sent to the handler of the already destroyed
        // page.
        page.adItems.add(page.new AdItem("", "http://ads.test/1"));
        page.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = page.findViewById(R.id.viewpager);
        int first = pager.getCurrentItem();
        // The test waits in real time and idles again, so any turn scheduled by that message has
        // had time to run, yet the item must not change.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, pager.getCurrentItem());
    }

    @Test
    public void aFailedAdsRequestLeavesTheResultPageAsItIs() {
        long orderId = startOrder();
        server.markPaid(orderId);
        nextRound(5, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The server stops only after the result intent is taken, so only the ads request fails,
        // which shows up as a zp_ad_req_ep log entry.
        server.stop();
        ResultActivity page = openResult(intent).get();
        waitFor(() -> ShadowLog.getLogsForTag("Athena").stream().anyMatch(l -> l.msg.startsWith("zp_ad_req_ep")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.ll_point_container)).getChildCount());
        assertEquals(app.getString(R.string.payment_successful), text(page, R.id.textView_result));
    }

    @Test
    public void confirmSendsTheLastDataAndItsAnswerIsHandledAsAQueryAnswer() {
        long orderId = startOrder();
        // confirm for sp 7 sends its data for the current order, and its answer is reported like a
        // query round without moving the clock.
        ZePay.confirm(7, "otp=1234");
        waitFor(() -> !events.isEmpty());
        assertEquals("otp=1234", server.lastData(orderId));
        assertEquals("process " + orderId, events.get(0));
        server.markPaid(orderId);
        ZePay.confirm(7, "otp=5678");
        waitFor(() -> events.size() == 2);
        assertEquals("result 0 " + orderId + " cp-1 1500.0 Payment successful", events.get(1));
        assertEquals(ResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anActivityOpenedWhileNoneShowsStartsOnceWhenTheNextOneResumes() {
        long orderId = startOrder();
        // Pausing the test's page leaves no resumed activity, so the result page is held back.
        pageController.pause();
        server.markPaid(orderId);
        nextRound(5, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Resuming a new activity releases the held start once, and pausing and resuming it again
        // starts nothing more.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(ResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        host.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRemovedListenerHearsNothingMore() {
        List<String> heard = new ArrayList<>();
        ZePay.IPayListener other = new ZePay.IPayListener() {
            public void onStart(int spId, String orderId, String cpOrderId) {
                heard.add("start");
            }

            public void onPayProcess(int spId, String orderId, String cpOrderId, double amount) {
                heard.add("process");
            }

            public void onPayResult(int result, String orderId, String cpOrderId, double amount, String msg) {
                heard.add("result");
            }

            public void onPayFail(int result, String orderId, String cpOrderId) {
                heard.add("fail");
            }
        };
        ZePay.addListener(other);
        long orderId = startOrder();
        assertEquals("[start]", heard.toString());
        ZePay.removeListener(other);
        // After removal the base recorder still hears process, but the removed listener keeps only
        // its start.
        nextRound(5, 1);
        assertEquals("process " + orderId, events.get(0));
        assertEquals("[start]", heard.toString());
    }
}
