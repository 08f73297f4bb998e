/*
 * Groups static UI and hashing helpers: a full-screen loading dialog, price formatting, status bar
 * styling, clearing InputMethodManager view references, and MD5 hex digests. The helpers share no
 * state and can be called independently.
 */
package payconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.transsion.zepay.R;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class PayUtils {

    /**
     * 加载dialog
     */
    public static Dialog createLoadingDialog(Context context,String message) {
        // context must be an Activity, because the window is sized from that Activity's display;
        // any other Context throws ClassCastException at the cast below.
        LayoutInflater inflater = LayoutInflater.from(context);
        Dialog loadingDialog = new Dialog(context,R.style.pay_MDialog_loading);
        final View view=inflater.inflate(R.layout.pay_dialog_item,null);
        TextView dialogNotice = view.findViewById(R.id.dialog_notice);
        dialogNotice.setText(message);
        Window localWindow=loadingDialog.getWindow();
        loadingDialog.setContentView(view);
        loadingDialog.setCancelable(true); //可以由返回键关闭
        loadingDialog.setCanceledOnTouchOutside(false);//点外部不能取消
        Display localDisplay=((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams localLayoutParams=localWindow.getAttributes();
        // Sizes the dialog window to the full display size in pixels.
        localLayoutParams.height=localDisplay.getHeight();
        localLayoutParams.width=localDisplay.getWidth();
        localWindow.setAttributes(localLayoutParams);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Detaches the inflated view from its parent once the dialog closes.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });


        return loadingDialog;
    }

    //格式化金额
    public static String formatPrice(double amount) {
        String tmpAmount;
        // A whole value drops its decimals and any other value gets two, e.g. 12.0 gives "12" and
        // 12.5 gives "12.50"; Locale.ENGLISH keeps a dot as the separator whatever the device
        // locale.
        if (Double.valueOf(amount).intValue() - amount == 0) {
            tmpAmount = String.valueOf(Double.valueOf(amount).intValue());
        } else {
            tmpAmount =String.format(Locale.ENGLISH,"%.2f", amount);
        }
        return tmpAmount;
    }

    /**
     * 对状态栏字体颜色进行修改
     * @param window
     * @param colorDark 是否深色
     */
    public static void setStatusBarLightMode(@NonNull Window window, boolean colorDark) {
        // The light status bar flag exists only from API 23, so older versions return with nothing
        // changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        View decor = window.getDecorView();
        if (decor == null) {
            return;
        }
        int ui = decor.getSystemUiVisibility();
        // true sets the light status bar flag, which gives dark status bar icons, and asks the
        // window to draw the bar background; false clears only that flag and keeps the other
        // visibility bits.
        if (colorDark) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(ui);
    }

    //设置状态栏沉浸
    public static void setImmersiveStatusBar(@NonNull Activity activity, int statusBarColorRes) {
        // Status bar colour needs API 21; API 23 and above use the getColor overload that takes
        // the theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(activity.getResources().getColor(statusBarColorRes, activity.getTheme()));
        } else {
            window.setStatusBarColor(activity.getResources().getColor(statusBarColorRes));
        }
        activity.setImmersive(true);
    }

    public static void fixInputMethodLeak(Context destContext) {
        if (destContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // The field names are looked up by reflection; a name absent on a given platform throws
        // and is skipped by the empty catch, so any subset of them may be cleared.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};
        Field f;
        Object objGet;
        for (String param : arr) {
            try {
                f = imm.getClass().getDeclaredField(param);
                if (f.isAccessible() == false) {
                    f.setAccessible(true);
                }
                objGet = f.get(imm);
                if (objGet != null && objGet instanceof View) {
                    View vGet = (View) objGet;
                    // Only a reference to a view created with exactly this context, compared by
                    // identity, is set to null.
                    if (vGet.getContext() == destContext) {
                        f.set(imm, null); // 置空，破坏掉path to gc节点
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * MD5加密,转换16进制
     *
     * @param data secret data
     * @return 32 char hex
     */
    public static String md5Hex(byte[] data) {
        try {
            MessageDigest mdi = MessageDigest.getInstance("MD5");
            mdi.update(data);
            byte[] b = mdi.digest();
            StringBuffer buf = new StringBuffer();
            // Each byte becomes two lowercase hex digits, padded with a leading zero, e.g. 0x0a
            // gives "0a", so the 16 digest bytes give 32 characters.
            for (int i = 0; i < b.length; i++) {
                if (Integer.toHexString(0xFF & b[i]).length() == 1) {
                    buf.append("0").append(Integer.toHexString(0xFF & b[i]));
                } else {
                    buf.append(Integer.toHexString(0xFF & b[i]));
                }
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
