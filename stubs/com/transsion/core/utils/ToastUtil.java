package com.transsion.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's core library: shows toasts on the main thread from any thread.
 */
public class ToastUtil {

    public static void showToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        show(CoreUtil.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(int resId) {
        show(CoreUtil.getContext().getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(final String text, final int duration) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CoreUtil.getContext(), text, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
