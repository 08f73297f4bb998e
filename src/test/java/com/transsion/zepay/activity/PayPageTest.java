/*
 * Drives PayActivity and ZePay.startPay against the local server: input checks, the SP list
 * filtered by currency and amount, field checks, the country popup, the sync-failure dialog and
 * cancelling. Each test opens the page through SdkTestBase helpers and asserts on views, toasts,
 * dialogs and the recorder's events.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.transsion.zepay.ICountryCB;
import com.transsion.zepay.R;
import com.transsion.zepay.SdkTestBase;
import com.transsion.zepay.ZePay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payconfig.PayStats;
import payconfig.ZePayManager;

@RunWith(RobolectricTestRunner.class)
public class PayPageTest extends SdkTestBase {

    @Test
    public void startPayChecksItsInputBeforeOpeningThePage() {
        assertEquals("NG", init(APP_KEY, "621"));
        // The two-argument startPay throws; an empty country or GH returns false with the
        // network-check toast and starts nothing.
        assertThrows(IllegalArgumentException.class, () -> ZePay.startPay(1500, "cp-1"));
        assertFalse(ZePay.startPay(1500, "cp-1", "", "NGN"));
        assertFalse(ZePay.startPay(1500, "cp-1", "GH", "NGN"));
        assertEquals(app.getString(R.string.pay_check_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ZePay.startPay(1500, "cp-1", "NG", "NGN"));
        assertEquals(PayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrokenMerchantConfigFailsInitAndBlocksStartPayWithItsReason() {
        // With cp id "broken-cp" the server's config fails to parse, so init fails with
        // CP_DATA_ERR and the reason text reaches the toast shown when startPay is refused.
        assertEquals("fail:" + ICountryCB.CP_DATA_ERR, init(APP_KEY, "broken-cp", "621"));
        assertFalse(ZePay.startPay(1500, "cp-1", "NG", "NGN"));
        assertEquals("no key: cpInfo->productName", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageShowsTheCountryItsSpsAndTheFieldsOfTheChosenSp() {
        // Seeds the account under "Nigeria7", the display name plus SP id key that startPayment
        // writes, so the page prefills email and phone.
        app.getSharedPreferences("zepay_account_file", Context.MODE_PRIVATE).edit()
                .putString("Nigeria7", "me@example.com\t8012345678").commit();
        PayActivity page = openPage(1500, "NG", "NGN");
        assertEquals("1500", text(page, R.id.textView_amount));
        assertEquals("NGN", text(page, R.id.textView_currency));
        assertEquals("Nigeria", text(page, R.id.textView_country));
        waitFor(() -> ((ImageView) page.findViewById(R.id.imageView_country)).getDrawable() != null);
        ListView sps = page.findViewById(R.id.list_sp);
        assertEquals(2, sps.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView3).getVisibility());
        waitFor(() -> ((ImageView) sps.getChildAt(1).findViewById(R.id.imageView_sp)).getDrawable() != null);
        assertEquals("me@example.com", text(page, R.id.editText_account));
        assertEquals("8012345678", text(page, R.id.editText_account2));
        assertEquals("+234", text(page, R.id.tv_country_number));
        assertEquals("name@example.com", ((EditText) page.findViewById(R.id.editText_account)).getHint().toString());

        // Picking the second SP shows only the phone field, empty because nothing is stored for
        // that SP.
        sps.performItemClick(null, 1, 1);
        assertEquals(View.GONE, page.findViewById(R.id.editText_account).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.editText_account2).getVisibility());
        assertEquals("", text(page, R.id.editText_account2));

        click(page, R.id.iv_account_clear);
        sps.performItemClick(null, 0, 0);
        click(page, R.id.iv_email_clear);
        click(page, R.id.iv_account_clear);
        assertEquals("", text(page, R.id.editText_account));
        assertEquals("", text(page, R.id.editText_account2));
    }

    @Test
    public void spsAreKeptByCurrencyAndByAmountInsideTheirRange() {
        PayActivity page = openPage(1500, "NG", "NGN");
        ZePayManager manager = ZePayManager.getInstance();
        // The results fit two NGN SPs with inclusive ranges [100, 20000] and [500, 50000]: 99
        // keeps none, 100 and 499 keep one, 500 and 20000 keep both, 20001 and 50000 keep one, and
        // 50001 keeps none.
        double[] amounts = {99, 100, 499, 500, 20000, 20001, 50000, 50001};
        int[] kept = {0, 1, 1, 2, 2, 1, 1, 0};
        for (int i = 0; i < amounts.length; i++) {
            PayStats.amount = amounts[i];
            manager.filterChannels();
            assertEquals("amount " + amounts[i], kept[i], manager.getCountryInfo().getSpInfos().size());
        }
        // No profile has KES, so every SP is dropped.
        manager.setCurrency("KES");
        manager.filterChannels();
        assertEquals(0, manager.getCountryInfo().getSpInfos().size());
        page.finish();

        // At 200 only one SP fits and textView3 hides; at 60000 none fits, so the page toasts and
        // finishes itself.
        PayActivity single = startPage(200, "NG", "NGN");
        assertEquals(View.GONE, single.findViewById(R.id.textView3).getVisibility());
        PayActivity none = startPage(60000, "NG", "NGN");
        assertEquals("No SP can support the payment!", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void fieldsAreCheckedByTheirRegAndAMismatchShowsItsTips() {
        ZePay.addListener(recorder);
        PayActivity page = openPage(1500, "NG", "NGN");
        ((EditText) page.findViewById(R.id.editText_account)).setText("not-an-email");
        ((EditText) page.findViewById(R.id.editText_account2)).setText("8012345678");
        // Each field is checked against its rule: a bad email or a short phone shows the field's
        // tip, and no dialog opens and no listener is called.
        click(page, R.id.button_pay);
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.editText_account)).setText("me@example.com");
        ((EditText) page.findViewById(R.id.editText_account2)).setText("123");
        click(page, R.id.button_pay);
        assertEquals("Please enter a 10-digit phone number", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aFailedSyncShowsTheNetworkErrorDialogWhoseOkClosesThePage() {
        PayActivity page = openPage(1500, "NG", "NGN");
        // With the server stopped, the manual sync fails to connect, the page disables paying and
        // shows the network dialog, whose OK button finishes the page.
        server.stop();
        ZePayManager.getInstance().syncConfig();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pay_check_network), ((android.widget.TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(page.findViewById(R.id.button_pay).isEnabled());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void countryPopupListsTheCountriesAndAPickRedrawsThePage() {
        assertEquals("NG", init(APP_KEY, "621"));
        assertTrue(ZePay.startPay(20, "cp-1", "NG", "USD"));
        // A page whose country was picked by the SIM rather than given to startPay.
        ZePayManager.getInstance().selectCountry("");
        PayActivity page = org.robolectric.Robolectric.buildActivity(PayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageView_country_more).getVisibility());
        click(page, R.id.view_country_more_click);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView countries = popup.getContentView().findViewById(R.id.popup_view_listView);
        assertEquals(2, countries.getAdapter().getCount());
        // Picking the second country, Kenya, redraws the page with that country's SP fields: email
        // shown, phone hidden.
        countries.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("Kenya", text(page, R.id.textView_country));
        assertEquals(View.VISIBLE, page.findViewById(R.id.editText_account).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.editText_account2).getVisibility());
    }

    @Test
    public void aPageRecreatedOnRotationLeavesNoListenerOfTheOldOneBehind() {
        openPage(1500, "NG", "NGN");
        int listeners = ZePayManager.getInstance().getPayListeners().size();
        // Recreating the page must leave the manager with as many listeners as before.
        pageController.recreate();
        assertEquals(listeners, ZePayManager.getInstance().getPayListeners().size());
    }

    @Test
    public void withACountryGivenToStartPayTheArrowHidesAndTapsDoNothing() {
        // A country given to startPay hides the arrow, and taps on the arrow area or the country
        // name open no popup.
        PayActivity page = openPage(1500, "NG", "NGN");
        assertEquals(View.GONE, page.findViewById(R.id.imageView_country_more).getVisibility());
        click(page, R.id.view_country_more_click);
        click(page, R.id.textView_country);
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void closeOrBackAsksAndOkCancelsThePaymentForEveryListener() {
        ZePay.addListener(recorder);
        PayActivity page = openPage(1500, "NG", "NGN");
        // Cancelling the first dialog keeps the page; back then asks again, and OK sends one fail
        // with code -1 and "Payment cancelled" before closing the page.
        click(page, R.id.imageView_close);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(page.isFinishing());

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("[fail -1 null Payment cancelled]", events.toString());
        assertTrue(page.isFinishing());
    }
}
