/*
 * Payment screen. onCreate checks for country info, a non-zero amount and at least one SP, builds
 * the views, registers a sync callback and a pay listener, then renders the current country's SPs
 * and input fields. Tapping pay validates the visible email and phone fields against the selected
 * profile's regexes, asks ZePayManager to start the payment and shows a loading dialog. The screen
 * closes when the listener reports start or failure, or when the user confirms cancel. The manager
 * singleton holds the country, the selected SP and the config; static PayStats fields collect
 * email, phone, spId and enName for events.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.core.utils.NetUtil;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.core.utils.ToastUtil;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.ZePay.IPayListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import payconfig.CountryInfo;
import payconfig.InputInfo;
import payconfig.PaymentMethod;
import payconfig.PayLog;
import payconfig.PayStats;
import payconfig.PayUtils;
import payconfig.ProfileInfo;
import payconfig.SpInfo;
import payconfig.ZePayManager;

public class PayActivity extends Activity implements View.OnClickListener {

    private TextView currencyText;
    private TextView amountText;
    private TextView emailLabel;
    private TextView phoneLabel;
    private TextView countryCodeText;
    private EditText emailInput;
    private EditText phoneInput;
    private View phoneBkg;
    private View emailBkg;
    private View countryMoreArrow;
    private TextView spTitle;
    private View phoneClear;
    private View emailClear;

    /**
     * Stays 0.0 when the intent has no amount extra, which onCreate treats as invalid.
     */
    private double amount = 0.0;
    private String cpOrderId = "";

    private RecyclingImageView countryImage;
    private CountryInfo currentCountry;
    private ListView spList;
    private SpInfoAdapter spAdapter;
    private CountryPopup countryPopup;

    private Dialog loadingDialog;
    private IPayListener payListener;

    /**
     * Copies every edit into PayStats.email and shows the clear icon only while the field has
     * text. phoneWatcher below does the same for the phone field and PayStats.phone.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = emailInput.getText().toString();
            if (TextUtils.isEmpty(content)) {
                emailClear.setVisibility(View.GONE);
            } else {
                emailClear.setVisibility(View.VISIBLE);
            }
            PayStats.email = content;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = phoneInput.getText().toString();
            if (TextUtils.isEmpty(content)) {
                phoneClear.setVisibility(View.GONE);
            } else {
                phoneClear.setVisibility(View.VISIBLE);
            }
            PayStats.phone = content;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without country info there is nothing to render, so the activity finishes before any
        // layout is set. onDestroy's null checks cover this early exit.
        CountryInfo ci = ZePayManager.getInstance().getCountryInfo();
        if (ci == null) {
            finish();
            return;
        }
        PayUtils.setStatusBarLightMode(getWindow(), true);
        PayUtils.setImmersiveStatusBar(this, R.color.pay_white);
        setContentView(R.layout.activity_pay);

        amount = getIntent().getDoubleExtra("amount", 0.0);
        cpOrderId = getIntent().getStringExtra("cp_order_id");

        // A missing extra also gives 0.0 because of the default above, so both cases end here.
        if (amount == 0.0) {
            ToastUtil.showToast(R.string.pay_amount_not_zero);
            finish();
            return;
        }
        // Channels are filtered first, so the emptiness check below counts only the SPs left after
        // filtering.
        ZePayManager.getInstance().filterChannels();
        if (ZePayManager.getInstance().getCountryInfo().getSpInfos().size() == 0) {
            ToastUtil.showLongToast("No SP can support the payment!");
            finish();
            return;
        }
        TextView term = findViewById(R.id.textView_term);
        term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        term.getPaint().setAntiAlias(true);//抗锯齿
        term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://cdn.vendor.example/public/terms/index.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        // The terms link stays visible only for these four package names. For any other host it
        // becomes INVISIBLE, which keeps its layout space.
        if (getPackageName().equals("com.transsion.zepaydemo_test") ||
                getPackageName().equals("com.transsion.zepaydemo") ||
                getPackageName().equals("com.transsion.XOSLauncher") ||
                getPackageName().equals("com.transsion.hilauncher")) {
        } else {
            term.setVisibility(View.INVISIBLE);
        }
        spList = findViewById(R.id.list_sp);
        countryImage = findViewById(R.id.imageView_country);
        phoneClear = findViewById(R.id.iv_account_clear);
        emailClear = findViewById(R.id.iv_email_clear);

        countryMoreArrow = findViewById(R.id.imageView_country_more);
        amountText = findViewById(R.id.textView_amount);
        currencyText = findViewById(R.id.textView_currency);
        countryCodeText = findViewById(R.id.tv_country_number);
        spTitle = findViewById(R.id.textView3);
        phoneBkg = findViewById(R.id.v_phonenumber_bkg);
        emailBkg = findViewById(R.id.v_email_bkg);
        phoneLabel = findViewById(R.id.textView_account2);
        emailLabel = findViewById(R.id.textView_account);
        emailInput = findViewById(R.id.editText_account);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phoneInput = findViewById(R.id.editText_account2);
        amountText.setText(PayUtils.formatPrice(amount));
        // When the manager has a fixed user country, the arrow is hidden, and onClick also ignores
        // taps on the country views.
        if (!TextUtils.isEmpty(ZePayManager.getInstance().getUserCountry())) {
            //存在指定用户国家
            countryMoreArrow.setVisibility(View.GONE);
        }
        //监听服务器数据同步结果
        ZePayManager.getInstance().setCallback(new SyncCallbackImpl(this));

        // With no profiles loaded yet, a loading dialog waits until one of the sync callbacks
        // dismisses it.
        if (ZePayManager.getInstance().getConfigRepo().getProfiles().size() == 0) {
            //提示等待数据初始化
            showLoading(getString(R.string.pay_doing_init));
        }
        //监听支付结果
        payListener = new PayListenerImpl(this);
        // Lets onStart and onPayFail close this page. The listener is removed again in finish()
        // and onDestroy().
        ZePay.addListener(payListener);

        // setupListeners must run before refreshCountry, because fillAccount sets the stored email
        // and phone text and the watchers then copy it into PayStats.
        setupListeners();
        refreshCountry();

        // Opens the page view here; onDestroy closes it with trackPageView(false).
        PayStats.newEventBuilder().presetPaymentMethod().setAppId("zp_paymethod_pv").trackPageView(true);
    }

    private void setupListeners() {
        emailInput.addTextChangedListener(emailWatcher);
        phoneInput.addTextChangedListener(phoneWatcher);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });

        // Returning false lets the touch reach the EditText, so focus and cursor placement still
        // work; only ACTION_UP logs a click.
        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PayStats.newEventBuilder()
                            .setAppId("zp_paymethod_main_cl")
                            .presetPaymentMethod()
                            .withName("pnum")
                            .trackClick();
                }
                return false;
            }
        });
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PayStats.newEventBuilder()
                            .setAppId("zp_paymethod_main_cl")
                            .presetPaymentMethod()
                            .withName("email")
                            .trackClick();
                }
                return false;
            }
        });

    }

    /**
     * Views may still be null if onCreate finished early, hence the null checks before detaching
     * watchers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (phoneInput != null) {
            phoneInput.setOnFocusChangeListener(null);
            phoneInput.removeTextChangedListener(phoneWatcher);
        }
        if (emailInput != null) {
            emailInput.setOnFocusChangeListener(null);
            emailInput.removeTextChangedListener(emailWatcher);
        }
        ZePayManager.getInstance().setCallback(null);
        ZePay.removeListener(payListener);
        PayStats.newEventBuilder().presetPaymentMethod().setAppId("zp_paymethod_pv").trackPageView(false);
        PayUtils.fixInputMethodLeak(this);
    }

    @Override
    public void finish() {
        super.finish();
        PayStats.newEventBuilder().setAppId("zp_paymethod_outpay_ep").presetPaymentMethod()
                .withSpId().withDefaultCc().withEmail().withPhone().withDefaultCurrency().trackCommon();
        if (countryPopup != null) {
            countryPopup.dismiss();
            countryPopup = null;
        }
        dismissLoading();
        ZePayManager.getInstance().setCallback(null);
        // Both finish and onDestroy clear the callback and remove the listener; only finish
        // releases the manager.
        ZePayManager.getInstance().release();
        ZePay.removeListener(payListener);
    }

    @Override
    public void onClick(View view) {
        // Close is handled before the config check, so the cancel dialog opens even when no config
        // is loaded.
        if (view.getId() == R.id.imageView_close) {
            showCancelDialog();
            PayStats.newEventBuilder()
                    .setAppId("zp_paymethod_main_cl").presetPaymentMethod()
                    .withName("close").trackClick();
            return;
        }
        // Without loaded profiles, any other tap only starts a new sync and is otherwise ignored;
        // the user must tap again once data arrives.
        if (ZePayManager.getInstance().getConfigRepo() == null || ZePayManager.getInstance().getConfigRepo().getProfiles().size() == 0) {
            //配置未就绪，重新同步
            ZePayManager.getInstance().syncConfig();
            return;
        }
        if (view.getId() == R.id.view_country_more_click ||
                view.getId() == R.id.imageView_country ||
                view.getId() == R.id.textView_country ||
                view.getId() == R.id.imageView_country_more) {
            PayStats.newEventBuilder()
                    .setAppId("zp_paymethod_main_cl")
                    .presetPaymentMethod()
                    .withName("cty")
                    .trackClick();
            if (!TextUtils.isEmpty(ZePayManager.getInstance().getUserCountry())) {
                //存在指定用户国家
                return;
            }
            // The popup is built once with the current country list; onInitialized later refreshes
            // its items in place.
            if (countryPopup == null) {
                countryPopup = new CountryPopup(this, ZePayManager.getInstance().getConfigRepo().getCountries());
            }
            countryPopup.show(countryImage);
            return;
        }
        if (view.getId() == R.id.button_pay) {
            // The pay-button event result codes are 2 for no network, 0 for payment started and 1
            // for failed validation.
            if (!NetUtil.checkNetworkState()) {
                ToastUtil.showLongToast(R.string.pay_check_network);
                PayStats.newEventBuilder().setAppId("zp_paymethod_paybut_cl")
                        .presetPaymentMethod()
                        .withDefaultCc()
                        .withSpId().withEmail().withPhone()
                        .withDefaultCurrency()
                        .withResult(2).trackClick();
                return;
            }
            // Short-circuit order: email is checked first, so a bad email stops the phone check
            // and only one tip toast appears.
            if (validateInput(emailInput, true) && validateInput(phoneInput, false)) {
                // The second argument joins the area code without "+" and the typed phone; for
                // example "+12" and "3456" give "123456". The raw phone is passed separately as
                // the last argument.
                ZePayManager.getInstance().startPayment(emailInput.getText().toString(),
                        countryCodeText.getText().toString().replace("+", "") + phoneInput.getText().toString(),
                        cpOrderId, amount, phoneInput.getText().toString());
                //启动支付，等待回调中关闭Activity, 显示Loading
                showLoading(getString(R.string.pay_wait));
                PayStats.newEventBuilder()
                        .setAppId("zp_paymethod_paybut_cl")
                        .presetPaymentMethod()
                        .withDefaultCc()
                        .withSpId().withEmail().withPhone()
                        .withDefaultCurrency()
                        .withResult(0).trackClick();
            } else {
                // withEname adds the field label that validateInput stored in PayStats.enName when
                // a regex check failed.
                PayStats.newEventBuilder().setAppId("zp_paymethod_paybut_cl")
                        .presetPaymentMethod()
                        .withDefaultCc()
                        .withSpId().withEmail().withPhone().withDefaultCurrency()
                        .withResult(1).withEname().trackClick();
            }
            return;
        }
        if (view.getId() == R.id.iv_email_clear) {
            emailInput.setText("");
            PayStats.newEventBuilder().setAppId("zp_paymethod_main_cl").presetPaymentMethod().withName("cemail").trackClick();
            return;
        }
        if (view.getId() == R.id.iv_account_clear) {
            PayStats.newEventBuilder().setAppId("zp_paymethod_main_cl").presetPaymentMethod().withName("cnum").trackClick();
            phoneInput.setText("");
        }
    }

    /**
     * Only the first payment method of the selected country and SP profile is used. The method
     * returns true when a field named "Email" (for isEmail) or "Phone" (otherwise) has a non-empty
     * regex that matches the whole value. Each failing matching entry shows its tips toast, and
     * the method returns false when nothing matched.
     */
    private boolean validateInput(EditText input, boolean isEmail) {
        // A hidden field always passes, so SPs that do not ask for email or phone skip that check.
        if (input.getVisibility() == View.GONE) {
            return true;
        }
        String value = input.getText().toString();
        if (value == null) {
            return false;
        }
        CountryInfo ci = ZePayManager.getInstance().getCountryInfo();
        if (ci == null) {
            return false;
        }
        if (ci.getSelectedSpInfo() == null) {
            return false;
        }
        long id = ci.getSelectedSpInfo().getId();
        ProfileInfo profile = ZePayManager.getInstance().getConfigRepo().findProfile(ci.getCountryCode(), id);
        if (profile.getPaymentMethods().size() > 0) {
            for (InputInfo i : profile.getPaymentMethods().get(0).getInputInfos()) {
                if (i.getName().equals("Email") && isEmail) {
                    // An empty regex can never pass, so the field is reported invalid and its tips
                    // are shown.
                    if (!TextUtils.isEmpty(i.getReg()) && Pattern.compile(i.getReg()).matcher(value).matches()) {
                        return true;
                    }
                    PayStats.enName = emailLabel.getText().toString();
                    ToastUtil.showToast(i.getTips());
                } else if (i.getName().equals("Phone") && !isEmail) {
                    if (!TextUtils.isEmpty(i.getReg()) && Pattern.compile(i.getReg()).matcher(value).matches()) {
                        return true;
                    }
                    PayStats.enName = phoneLabel.getText().toString();
                    ToastUtil.showToast(i.getTips());
                }
            }
        }
        return false;
    }

    /**
     * 刷新国家、SP以及支持的支付渠道
     */
    private void refreshCountry() {
        CountryInfo ci = ZePayManager.getInstance().getCountryInfo();
        // Rendering happens only when the manager returns a different CountryInfo object than last
        // time. A callback that leaves the same instance in place redraws nothing.
        if (ci != null && ci != currentCountry) {
            currentCountry = ci;
            showCountry(ci);
        }
    }

    /**
     * 显示国家和支持的SP等信息
     *
     * @param ci 国家信息
     */
    private void showCountry(CountryInfo ci) {
        PayLog.log.d("showCountry.");
        TextView tv = findViewById(R.id.textView_country);
        ci.loadIcon(countryImage);
        tv.setText(ci.getDisplayName());
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.pay_dimen_56);
        ViewGroup.LayoutParams params = spList.getLayoutParams();
        // The list is sized to show every SP without scrolling; for example, 3 SPs make it three
        // times the pay_dimen_56 pixel height.
        params.height = itemHeight * (ci.getSpInfos().size());
        spList.setLayoutParams(params);
        // The adapter and click listener are created once. Later countries go through setCountry,
        // and the listener always reads spAdapter.getCountry(), so it acts on the current one.
        if (spAdapter == null) {
            spAdapter = new SpInfoAdapter(this, ci);
            spList.setAdapter(spAdapter);
            spList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (spAdapter.getCount() == 1) {
                        //仅有一个支付商的，不可点击
                        return;
                    }
                    // Selecting a row changes the selected SP on the country object, then refills
                    // the inputs for that SP's profile.
                    if (spAdapter.getCountry() != null) {
                        spAdapter.getCountry().setSelectedIndex(i);
                        spAdapter.notifyDataSetChanged();
                        fillAccount(spAdapter.getCountry());
                    }
                    PayStats.newEventBuilder().setAppId("zp_paymethod_sp_cl")
                            .presetPaymentMethod().withSpId()
                            .withDefaultCc().trackClick();
                }
            });
        } else {
            spAdapter.setCountry(ci);
        }
        fillAccount(ci);
        // With zero SPs the title keeps whatever visibility it had.
        if (spAdapter.getCount() > 1) {
            spTitle.setVisibility(View.VISIBLE);
        } else if (spAdapter.getCount() == 1) {
            spTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Exact, case-sensitive name match over the method's input infos; returns null when none
     * matches.
     */
    private InputInfo findField(PaymentMethod pm, String name) {
        for (InputInfo info : pm.getInputInfos()) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Restores the saved account for the selected country and SP, then shows or hides the email
     * and phone groups depending on whether the first payment method of the profile defines
     * "Email" or "Phone". Nothing changes when no SP is selected.
     */
    private void fillAccount(CountryInfo ci) {
        SpInfo sp = ci.getSelectedSpInfo();
        if (sp == null) {
            return;
        }
        String account;
        String email = "";
        String phone = "";
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance("zepay_account_file");
        // The preference key is the display name with the SP id appended; for example, display
        // name "Aland" and id 7 give "Aland7".
        account = util.getString(ci.getDisplayName() + sp.getId());
        if (!TextUtils.isEmpty(account)) {
            String[] temp = account.split("\t");
            if (temp.length == 2) {
                email = temp[0];
                phone = temp[1];
            } else if (temp.length == 1) {
                email = temp[0];
            }
        }

        // The text is set before visibility is decided, so the watchers update PayStats even for a
        // field that ends up hidden.
        currencyText.setText(ZePayManager.getInstance().getCurrency());
        //填充email内容
        emailInput.setText(email);
        ProfileInfo profile = ZePayManager.getInstance().getConfigRepo().findProfile(ci.getCountryCode(), sp.getId());
        if (profile.getPaymentMethods().size() > 0) {
            PaymentMethod pm = profile.getPaymentMethods().get(0);
            InputInfo info = findField(pm, "Email");
            if (info != null) {
                emailLabel.setText(info.getName());
                emailInput.setHint(info.getHint());
                emailLabel.setVisibility(View.VISIBLE);
                emailInput.setVisibility(View.VISIBLE);
                emailBkg.setVisibility(View.VISIBLE);
                emailClear.setVisibility(View.VISIBLE);
                // Email takes focus whenever it is shown; the phone field is focused only when
                // email is hidden.
                emailInput.requestFocus();
                if (!TextUtils.isEmpty(email)) {
                    emailInput.setSelection(email.length());
                }
            } else {
                emailLabel.setVisibility(View.GONE);
                emailInput.setVisibility(View.GONE);
                emailBkg.setVisibility(View.GONE);
                emailClear.setVisibility(View.GONE);
                emailInput.clearFocus();
            }
            //填充phone
            phoneInput.setText(phone);
            // The phone text was set above even if the field is now hidden; validateInput skips
            // hidden fields, but startPayment still receives that text.
            info = findField(pm, "Phone");
            if (info != null) {
                phoneInput.setHint(info.getHint());
                phoneLabel.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
                phoneBkg.setVisibility(View.VISIBLE);
                phoneClear.setVisibility(View.VISIBLE);
                if (emailInput.getVisibility() != View.VISIBLE) {
                    phoneInput.requestFocus();
                    if (!TextUtils.isEmpty(phone)) {
                        phoneInput.setSelection(phone.length());
                    }
                }
                countryCodeText.setVisibility(View.VISIBLE);
                // For example, area code 12 shows as "+12". onClick strips the "+" again when
                // building the number.
                countryCodeText.setText(String.format("+%s", ci.getAreaCode()));
            } else {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
                countryCodeText.setVisibility(View.GONE);
                phoneBkg.setVisibility(View.GONE);
                phoneClear.setVisibility(View.GONE);
                phoneInput.clearFocus();
            }
            // spId is updated only when the profile has at least one payment method.
            PayStats.spId = sp.getId();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the page directly: it is consumed and routed to the same cancel dialog
        // as the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showCancelDialog() {
        CommonDialog.DialogBuilder ddb = new CommonDialog.DialogBuilder(this);
        ddb.setCancelTextColor(getResources().getColor(R.color.pay_cancel_text))
                .setSureTextColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every listener from the manager is told about the cancel with result -1.
                        // Any exception is swallowed, so finish always runs.
                        try {
                            ArrayList<IPayListener> listeners = ZePayManager.getInstance().getPayListeners();
                            if (listeners != null) {
                                for (IPayListener l : listeners) {
                                    l.onPayFail(-1, null, "Payment cancelled");
                                }
                            }
                        } catch (Exception e) {
                        }
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setCancelButton(null, getString(R.string.pay_cancel))
                .create().show();
    }

    private void showNetworkError() {
        CommonDialog.DialogBuilder ddb = new CommonDialog.DialogBuilder(this);
        // The network error dialog cannot be dismissed by an outside touch. Both its button and
        // the back key close the whole page.
        ddb.setSureTextColor(getResources().getColor(R.color.pay_sure_blue_text))
                .setTitle(getString(R.string.pay_check_network))
                .setCanceledOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                        }
                        // Returning false leaves the dialog's own back handling in place after
                        // finish has been requested.
                        return false;
                    }
                })
                .create().show();
    }

    /**
     * Replaces loadingDialog with a new dialog; if it is cancelled, the whole page finishes.
     */
    private void showLoading(String txt) {
        loadingDialog = PayUtils.createLoadingDialog(this, txt);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        loadingDialog.show();
    }

    private void dismissLoading() {
        // Dismissal errors are ignored. Nulling the field makes later calls no-ops.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN outside the focused EditText the keyboard is hidden; the event is
        // always passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideInput(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchOutsideInput(View v, MotionEvent ev) {
        if (v != null && v instanceof EditText) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Bounds are strict, so a touch exactly on an edge counts as outside. With left 0 and
            // width 100, x = 100 hides the keyboard.
            return !(ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom);
        } else {
            return false;
        }
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Holds the activity weakly, so the manager keeping this callback does not keep a closed page
     * alive. Each method acts only while the activity exists and is not finishing.
     */
    private static class SyncCallbackImpl implements ZePayManager.Callback {
        WeakReference<PayActivity> activityRef;

        SyncCallbackImpl(PayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSyncFailed() {
            PayActivity activity = activityRef.get();
            // A failed sync hides the country views, disables the pay button and leaves the page
            // with a dialog whose only exits finish it.
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                TextView tv = activity.findViewById(R.id.textView_country);
                activity.countryImage.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                Button btn = activity.findViewById(R.id.button_pay);
                btn.setEnabled(false);
                activity.showNetworkError();
            }
        }

        @Override
        public void onDataUpdated() {
            PayLog.log.d("Sync success.");
            PayActivity activity = activityRef.get();
            // Data updates only redraw the page if refreshCountry sees a new CountryInfo object.
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                activity.refreshCountry();
            }
        }

        @Override
        public void onInitialized(boolean succ) {
            PayLog.log.d("Sync onRefresh");
            PayActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                // The loading dialog goes away whatever the outcome, but country data and popup
                // items refresh only on success.
                if (succ) {
                    activity.refreshCountry();
                    if (activity.countryPopup != null) {
                        activity.countryPopup.updateItems(ZePayManager.getInstance().getConfigRepo().getCountries());
                    }
                }
            }
        }
    }

    /**
     * Closes the page when a payment starts or fails; progress and result events are ignored here
     * and left to other registered listeners.
     */
    private static class PayListenerImpl implements IPayListener {
        WeakReference<PayActivity> activityRef;

        PayListenerImpl(PayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStart(int spId, String orderId, String cpOrderId) {
            dismissAndFinish();
        }

        private void dismissAndFinish() {
            PayActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                activity.finish();
            }
        }

        @Override
        public void onPayProcess(int spId, String orderId, String cpOrderId, double amount) {

        }

        @Override
        public void onPayResult(int result, String orderId, String cpOrderId, double amount, String msg) {

        }

        @Override
        public void onPayFail(int result, String orderId, String cpOrderId) {
            dismissAndFinish();
        }
    }

}
