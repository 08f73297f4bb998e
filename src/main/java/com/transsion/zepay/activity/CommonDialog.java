/*
 * Builds a two-button prompt dialog through the nested builder. Callers set the title, button
 * texts and listeners, colors and flags on the builder, then call create() to inflate the layout
 * and wire it up, and show() to display it. A button whose text is empty or null is hidden. Either
 * button runs its listener and then dismisses the dialog. On dismissal the builder drops its
 * dialog, context and listeners, so each builder serves one dialog only.
 */
package com.transsion.zepay.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.zepay.R;

public class CommonDialog extends Dialog {
    /**
     * Private, so a dialog is only made by DialogBuilder.create(), which always applies the
     * R.style.dialog theme.
     */
    private CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The setters only store values and return the builder for chaining. Nothing reaches a dialog
     * until create(), so every setter must be called before it.
     */
    public static class DialogBuilder {
        private Context context;
        /**
         * Null before create() and again after dismissal; show() checks it, so calling show() at
         * either time does nothing.
         */
        private CommonDialog dialog;
        private String title;
        private String cancelText;
        private String sureText;
        private View.OnClickListener cancelListener;
        private View.OnClickListener sureListener;
        /**
         * Default ARGB text colors for the two buttons, replaced by setSureTextColor and
         * setCancelTextColor.
         */
        private int sureTextColor = 0xff0096ff;
        private int cancelTextColor = 0xff444444;
        private OnKeyListener keyListener;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;
        private OnDismissListener dismissListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;

            return this;
        }

        @SuppressLint("InflateParams")
        public DialogBuilder create() {
            // Each call makes a new dialog and overwrites the field, and the listeners below close
            // over this builder's fields rather than their values at this point.
            dialog = new CommonDialog(context, R.style.dialog);

            // Inflated with no parent, which is why the lint warning is suppressed. The layout's
            // root must be a RelativeLayout or the cast fails.
            final RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.dialog_common, null);

            TextView textView = layout.findViewById(R.id.tv_title);
            textView.setText(title);

            TextView cancel = layout.findViewById(R.id.tv_cancel);
            cancel.setTextColor(cancelTextColor);
            cancel.setText(cancelText);

            // A null or empty text hides the button while its click handler stays attached. For
            // example, never calling setCancelButton leaves only the sure button.
            if (TextUtils.isEmpty(cancelText)) {
                cancel.setVisibility(View.GONE);
            }

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The caller's listener runs first, while the dialog is still showing. The
                    // dismiss that follows then runs the cleanup set below.
                    if (null != cancelListener) {
                        cancelListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });

            TextView sure = layout.findViewById(R.id.tv_sure);

            sure.setTextColor(sureTextColor);
            sure.setText(sureText);

            if (TextUtils.isEmpty(sureText)) {
                sure.setVisibility(View.GONE);
            }

            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != sureListener) {
                        sureListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });

            // Runs on every dismissal (button, back key or outside touch). It forwards to
            // dismissListener when set, then detaches the layout and clears every reference the
            // builder holds.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }

                    if (layout.getParent() != null) {
                        ((ViewGroup) layout.getParent()).removeView(layout);
                    }

                    // Clearing the dialog's own listeners removes its path back to this builder.
                    // Once the field is nulled, show() becomes a no-op, and with context cleared a
                    // second create() on this builder has no context to build with.
                    DialogBuilder.this.dialog.setOnKeyListener(null);
                    DialogBuilder.this.dialog.setOnDismissListener(null);
                    DialogBuilder.this.dialog = null;
                    keyListener = null;
                    DialogBuilder.this.context = null;

                    cancelListener = null;
                    sureListener = null;
                    dismissListener = null;
                }
            });

            dialog.setContentView(layout);
            // With cancelable false the back key no longer dismisses; outside touches are governed
            // separately by the next line.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            // Only set when given, so the dialog keeps its default key handling otherwise.
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }

            // Returns the builder rather than the dialog, so the chain can end with show().
            return this;
        }

        public void show() {
            if (null != dialog) {
                dialog.show();
            }
        }

        public DialogBuilder setSureButton(View.OnClickListener listener, String text) {
            this.sureListener = listener;
            this.sureText = text;

            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;

            return this;
        }

        public DialogBuilder setOnKeyListener(OnKeyListener keyListener) {
            this.keyListener = keyListener;

            return this;
        }

        public DialogBuilder setCancelButton(View.OnClickListener listener, String text) {
            this.cancelListener = listener;
            this.cancelText = text;

            return this;
        }

        public DialogBuilder setCancelTextColor(int color) {
            this.cancelTextColor = color;

            return this;
        }

        public DialogBuilder setSureTextColor(int color) {
            this.sureTextColor = color;

            return this;
        }
    }
}
